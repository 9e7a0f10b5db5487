/*
 * Generic one-way conversion from an input schema representation to an output one.
 */
package io.milerix.gcp.bigquery.metadata;

public interface SchemaConverter<IN, OUT> {
    OUT convert(IN value);
}
