/*
 * Subtype of the export exception that the cleanup task throws when deleting the staging path
 * fails. Because it extends the base class, catching BigQueryExportException also catches it.
 */
package io.milerix.gcp.bigquery.exception;

public class BigQueryExportCleanupException extends BigQueryExportException {

    public BigQueryExportCleanupException(String errorMessage,
                                          Throwable cause) {
        super(errorMessage, cause);
    }

    public BigQueryExportCleanupException(Throwable cause) {
        super(cause);
    }

    public BigQueryExportCleanupException(String errorMessage) {
        super(errorMessage);
    }
}
