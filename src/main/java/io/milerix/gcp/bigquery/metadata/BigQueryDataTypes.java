/*
 * Type names whose name() strings the HCat-to-BigQuery converter writes into generated field
 * types.
 */
package io.milerix.gcp.bigquery.metadata;

public enum BigQueryDataTypes {
    INTEGER, FLOAT, STRING, BOOLEAN, BINARY, DATE, TIMESTAMP, RECORD, NUMERIC,
    DATETIME, BYTES, GEOGRAPHY, TIME, ARRAY
}
