/*
 * Creates BigQuery datasets, tables and views only when a lookup finds none, and leaves existing
 * ones untouched. Each method first asks the injected client for the object and builds a create
 * request only when the lookup returns null. Failures during creation are logged as warnings and
 * swallowed, so callers go on with the names they passed whether or not the object now exists.
 */
package io.milerix.gcp.bigquery;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.Dataset;
import com.google.cloud.bigquery.DatasetId;
import com.google.cloud.bigquery.DatasetInfo;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.StandardTableDefinition;
import com.google.cloud.bigquery.Table;
import com.google.cloud.bigquery.TableDefinition;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TableInfo;
import com.google.cloud.bigquery.TimePartitioning;
import com.google.cloud.bigquery.ViewDefinition;

import io.milerix.gcp.bigquery.exception.BigQueryLoadJobException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BQArtifactHandler {
    private static final Logger log = LoggerFactory.getLogger(BQArtifactHandler.class);
    private final BigQuery bigQueryClient;

    public BQArtifactHandler(BigQuery bigQueryClient) {
        this.bigQueryClient = bigQueryClient;
    }

    public void createDatasetIfNotExists(String projectId, String targetDatasetName, String datasetLocation) {
        DatasetId datasetId = DatasetId.of(projectId, targetDatasetName);
        Dataset dataset = bigQueryClient.getDataset(datasetId);
        // Only a null lookup triggers creation, so an existing dataset in a different location is
        // left as it is.
        if (dataset == null) {
            DatasetInfo datasetInfo =
                    DatasetInfo.newBuilder(projectId, targetDatasetName).setLocation(datasetLocation).build();
            try {
                // If create returns null, the exception thrown below is caught by this same catch
                // block, so that case also ends in the warning log instead of leaving the method.
                Dataset newDataset = bigQueryClient.create(datasetInfo, BigQuery.DatasetOption.fields());
                if (newDataset != null) {
                    log.info("Dataset {} created successfully ", newDataset);
                } else {
                    throw new BigQueryLoadJobException(
                            "Could not create non-existent dataset " + targetDatasetName);
                }
            } catch (Exception e) {
                log.warn("Failed to create dataset {}. Proceeding with provided name", targetDatasetName, e);
            }
        }
    }

    /**
     * isPartitioned is unboxed in the if below, so a null value throws NullPointerException before
     * any create call. Unlike the dataset method, this table id carries no project id.
     */
    public void createTableIfNotExists(String datasetName, String tableName, Schema tableSchema, Boolean isPartitioned) {
        TableId tableId = TableId.of(datasetName, tableName);
        Table table = bigQueryClient.getTable(datasetName, tableName);
        if (table == null) {
            TableDefinition tableDefinition;

            StandardTableDefinition.Builder builder = StandardTableDefinition.newBuilder()
                    .setSchema(tableSchema);
            // No partition column is set, so the DAY type gives one partition per day rather than
            // partitions keyed on a schema column.
            if (isPartitioned) {
                // Time partitioning
                TimePartitioning partitioning =
                        TimePartitioning.of(TimePartitioning.Type.DAY);
                builder.setTimePartitioning(partitioning);

            }
            tableDefinition = builder.build();
            TableInfo tableInfo = TableInfo.newBuilder(tableId, tableDefinition).build();
            try {
                // A null result is simply not logged, and any exception becomes a warning, so the
                // method never reports failure to its caller.
                Table newTable = bigQueryClient.create(tableInfo);
                if (newTable != null) {
                    log.info("Table {} created successfully ", tableInfo);
                }
            } catch (Exception e) {
                log.warn("Failed to create table {}. Proceeding with provided name", tableName, e);
            }
        }
    }

    public void createViewIfNotExists(String datasetName, String viewName, String query) {
        TableId tableId = TableId.of(datasetName, viewName);
        Table view = bigQueryClient.getTable(datasetName, viewName);
        if (view == null) {
            // The query string goes into the view definition unchanged and is not checked here, so
            // an invalid query only shows up as the logged warning from create.
            ViewDefinition definition = ViewDefinition.newBuilder(query).build();

            TableInfo viewInfo = TableInfo.newBuilder(tableId, definition).build();
            try {
                Table newTable = bigQueryClient.create(viewInfo);
                if (newTable != null) {
                    log.info("View {} created successfully ", viewInfo);

                }
            } catch (Exception e) {
                log.warn("Failed to create view {}. Proceeding with provided name", viewName, e);
            }
        }
    }
}
