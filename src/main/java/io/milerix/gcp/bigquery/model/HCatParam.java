/*
 * Configuration keys naming the HCatalog database, table, columns and partition keys.
 */
package io.milerix.gcp.bigquery.model;

public interface HCatParam {
  String HCATALOG_DB_NAME = "iw.hcat.dbname";
  String HCATALOG_TABLE_NAME = "iw.hcat.tablename";
  String HCATALOG_COLUMN_LIST = "iw.hcat.cols";
  String HCATALOG_PARTITION_KEY_LIST = "iw.hcat.partition.keys";
}
