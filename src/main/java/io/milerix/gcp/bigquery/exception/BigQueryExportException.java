/*
 * Root unchecked exception for the export code. It extends RuntimeException, so no throws clauses
 * are needed, and every exception subclass here builds on its three constructors.
 */
package io.milerix.gcp.bigquery.exception;

public class BigQueryExportException extends RuntimeException {

    public BigQueryExportException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }

    public BigQueryExportException(Throwable cause) {
        super(cause);
    }

    public BigQueryExportException(String errorMessage) {
        super(errorMessage);
    }
}
