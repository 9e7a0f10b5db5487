/*
 * Subtype of the export exception for schema problems. It adds no state; each constructor only
 * forwards its message and cause to the base class.
 */
package io.milerix.gcp.bigquery.exception;

public class BigQuerySchemaException extends BigQueryExportException {

    public BigQuerySchemaException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }

    public BigQuerySchemaException(Throwable cause) {
        super(cause);
    }

    public BigQuerySchemaException(String errorMessage) {
        super(errorMessage);
    }
}
