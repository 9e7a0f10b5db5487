/*
 * Holds the target BigQuery table: project, dataset, table id, schema, dataset location, partition
 * flag and write disposition. Instances come from BigQueryParamBuilder, usually through
 * newBuilder, which presets the project and dataset. BQJobConfig.getSourceURIs reads the partition
 * flag to choose between listing partition directories and using a single wildcard.
 */
package io.milerix.gcp.bigquery.model;

import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.Schema;

public class BQTableConfig {
  private final String projectId;
  private final String datasetName;
  private final String tableId;
  private final Schema bqTableSchema;
  private final String bqDatasetLocation;
  private final boolean isPartitioned;
  private final JobInfo.WriteDisposition writeDisposition;

  /**
   * No value is checked here; nulls are stored as given, except isPartitioned.
   */
  public BQTableConfig(String projectId, String datasetName, String tableId, Schema bqTableSchema, String bqDatasetLocation, Boolean isPartitioned, JobInfo.WriteDisposition writeDisposition) {
    this.projectId = projectId;
    this.datasetName = datasetName;
    this.tableId = tableId;
    this.bqTableSchema = bqTableSchema;
    this.bqDatasetLocation = bqDatasetLocation;
    // The Boolean is unboxed into a primitive field, so passing null throws NullPointerException.
    this.isPartitioned = isPartitioned;
    this.writeDisposition = writeDisposition;
  }

  public String getProjectId() {
    return projectId;
  }

  public String getDatasetName() {
    return datasetName;
  }

  public String getTableId() {
    return tableId;
  }

  public Schema getBqTableSchema() {
    return bqTableSchema;
  }

  public String getBqDatasetLocation() {
    return bqDatasetLocation;
  }

  /**
   * Boxes the primitive field, so the result is never null.
   */
  public Boolean isPartitioned() { return isPartitioned; }

  public JobInfo.WriteDisposition getWriteDisposition() { return writeDisposition; }

  @Override
  public String toString() {
    return "BQTableConfig{" +
            "projectId='" + projectId + '\'' +
            ", datasetName='" + datasetName + '\'' +
            ", tableId='" + tableId + '\'' +
            ", bqTableSchema=" + bqTableSchema +
            ", bqDatasetLocation='" + bqDatasetLocation + '\'' +
            ", isPartitioned=" + isPartitioned +
            ", writeDisposition " + writeDisposition +
            '}';
  }

  /**
   * Defaults are location "US", not partitioned and WRITE_TRUNCATE; any other field left unset
   * stays null in the built config.
   */
  public static class BigQueryParamBuilder {
    private String projectId;
    private String datasetName;
    private String tableId;
    private Schema bqTableSchema;
    private  String bqDatasetLocation = "US";
    private Boolean isPartitioned = false;
    /**
     * WRITE_TRUNCATE makes a load replace the table's current rows.
     */
    private JobInfo.WriteDisposition writeDisposition = JobInfo.WriteDisposition.WRITE_TRUNCATE;

    public BigQueryParamBuilder withProjectId(String projectId) {
      this.projectId = projectId;
      return this;
    }

    public BigQueryParamBuilder withDatasetName(String datasetName) {
      this.datasetName = datasetName;
      return this;
    }

    /**
     * Sets the table id field, which getTableId returns.
     */
    public BigQueryParamBuilder withTableName(String tableId) {
      this.tableId = tableId;
      return this;
    }

    public BigQueryParamBuilder withBqTableSchema(Schema bqTableSchema) {
      this.bqTableSchema = bqTableSchema;
      return this;
    }

    public BigQueryParamBuilder withBqDatasetLocation(String bqDatasetLocation) {
      this.bqDatasetLocation = bqDatasetLocation;
      return this;
    }

    public BigQueryParamBuilder setPartitioned(Boolean isPartitioned) {
      this.isPartitioned = isPartitioned;
      return this;
    }

    public BigQueryParamBuilder setWriteDisposition(JobInfo.WriteDisposition writeDisposition) {
      this.writeDisposition = writeDisposition;
      return this;
    }

    /**
     * Each call makes a new config from the builder's current values.
     */
    public BQTableConfig createBigQueryParam() {
      return new BQTableConfig(projectId,
              datasetName,
              tableId,
              bqTableSchema,
              bqDatasetLocation,
              isPartitioned,
              writeDisposition);
    }
  }

  /**
   * Starts a builder with only the project and dataset set; table name, schema and the rest are
   * set on the returned builder.
   */
  public static BigQueryParamBuilder newBuilder(String projectId, String datasetName) {
    return new BigQueryParamBuilder()
            .withProjectId(projectId)
            .withDatasetName(datasetName);
  }
}
