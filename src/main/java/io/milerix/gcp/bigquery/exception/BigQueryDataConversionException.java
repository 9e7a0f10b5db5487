/*
 * Subtype of the export exception, so callers can catch it alone or together with other export
 * failures. Each constructor passes its message and cause unchanged to the base class.
 */
package io.milerix.gcp.bigquery.exception;

public class BigQueryDataConversionException extends BigQueryExportException {

    public BigQueryDataConversionException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }

    public BigQueryDataConversionException(Throwable cause) {
        super(cause);
    }

    public BigQueryDataConversionException(String errorMessage) {
        super(errorMessage);
    }
}
