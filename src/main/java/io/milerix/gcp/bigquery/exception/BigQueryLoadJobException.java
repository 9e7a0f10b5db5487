/*
 * Subtype of the export exception that the helper throws when a BigQuery load job is interrupted,
 * disappears or ends with an error.
 */
package io.milerix.gcp.bigquery.exception;

public class BigQueryLoadJobException extends BigQueryExportException {

    public BigQueryLoadJobException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }

    public BigQueryLoadJobException(Throwable cause) {
        super(cause);
    }

    public BigQueryLoadJobException(String errorMessage) {
        super(errorMessage);
    }
}
