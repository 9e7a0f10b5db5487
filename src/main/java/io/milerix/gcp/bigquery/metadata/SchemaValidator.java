package io.milerix.gcp.bigquery.metadata;

/**
 * Checks one value of type T. Callers decide what a false result means.
 */
public interface SchemaValidator<T> {

    /**
     * Whether given value is valid or not
     * @return true if value is valid
     */
    Boolean isValid(T value);
}
