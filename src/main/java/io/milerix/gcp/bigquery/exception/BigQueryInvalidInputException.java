/*
 * Subtype of the export exception that the load task throws when a source URI is blank or not a
 * gs: URI. Constructors forward message and cause unchanged.
 */
package io.milerix.gcp.bigquery.exception;

public class BigQueryInvalidInputException extends BigQueryExportException {

    public BigQueryInvalidInputException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }

    public BigQueryInvalidInputException(Throwable cause) {
        super(cause);
    }

    public BigQueryInvalidInputException(String errorMessage) {
        super(errorMessage);
    }
}
