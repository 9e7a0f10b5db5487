/*
 * Wraps a BigQuery client for two export steps. The first checks that an existing target table's
 * partitioning agrees with the Hive source. The second runs a JSON load job from GCS URIs into a
 * table and blocks until it ends. Load settings come from the shared job config: dataset, schema
 * and write disposition from the table config, and the bad-record limit from the job config. Any
 * load failure surfaces as an unchecked load-job exception whose message lists the job's execution
 * errors, up to a configured count.
 */
package io.milerix.gcp.bigquery.execution.hive;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryError;
import com.google.cloud.bigquery.BigQueryException;
import com.google.cloud.bigquery.FormatOptions;
import com.google.cloud.bigquery.Job;
import com.google.cloud.bigquery.JobId;
import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.LoadJobConfiguration;
import com.google.cloud.bigquery.StandardTableDefinition;
import com.google.cloud.bigquery.Table;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TimePartitioning;
import com.google.common.collect.ImmutableList;

import io.milerix.gcp.bigquery.exception.BigQueryExportException;
import io.milerix.gcp.bigquery.exception.BigQueryLoadJobException;
import io.milerix.gcp.bigquery.model.BQJobConfig;
import io.milerix.gcp.bigquery.model.BQTableConfig;
import io.milerix.gcp.bigquery.model.HiveColInfo;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BQHelper {
    private final BigQuery bigQueryClient;
    private final BQJobConfig bqJobConfig;

    private Logger log = LoggerFactory.getLogger(BQHelper.class);

    public BQHelper(BQJobConfig bqJobConfig,
                    BigQuery bigQueryClient) {

        this.bigQueryClient = bigQueryClient;
        this.bqJobConfig = bqJobConfig;
    }

    /**
     * Takes dataset, table and Hive partition column info from the map under the BQJobConfig keys.
     * When the BigQuery table does not exist yet there is nothing to compare, so it returns
     * quietly. Otherwise a Hive partition column requires BigQuery time partitioning, and no
     * partition column forbids it. For example, a Hive table partitioned by a column paired with a
     * plain BigQuery table throws.
     */
    public void validateExportConfigArgs(Map<String, Object> jobArgMap) {
        String datasetName = (String) jobArgMap.get(BQJobConfig.BQ_DATASET_NAME);
        String tableName = (String) jobArgMap.get(BQJobConfig.BQ_TABLE_NAME);

        Table table = bigQueryClient.getTable(datasetName, tableName);
        if(Objects.isNull(table)) {
            return;
        }
        HiveColInfo partitionColInfo = (HiveColInfo) jobArgMap.get(BQJobConfig.PARTITION_COL_INFO);
        StandardTableDefinition definition = table.getDefinition();
        // A table with no definition counts as not time-partitioned.
        TimePartitioning timePartitioning = definition != null ? definition.getTimePartitioning() : null;
        if(Objects.nonNull(partitionColInfo) && Objects.isNull(timePartitioning)) {
            String message = "Export failure As Hive table is partitioned with column name = " +
                    partitionColInfo.getColName() + " But BigQuery table is a non partitioned one";
            throw new BigQueryExportException(message);
        } else if(Objects.isNull(partitionColInfo) && Objects.nonNull(timePartitioning)){
            String message = "Export failure As Hive table is not partitioned with any column but BigQuery table " +
                    "is a partitioned one";
            throw new BigQueryExportException(message);
        }
    }

    /**
     * Runs one load job per call and returns only when it has finished successfully. tableName may
     * be a '$'-suffixed partition decorator built by the load task, which targets a single
     * partition of the table.
     */
    public void load(List<String> sourceURIs, String tableName) {

        JobInfo.CreateDisposition createDisposition = JobInfo.CreateDisposition.CREATE_IF_NEEDED;
        Integer maxBadRecords = bqJobConfig.getErrorRecordThreshold();
        ImmutableList<JobInfo.SchemaUpdateOption> schemaUpdateOptions =
                ImmutableList.of(JobInfo.SchemaUpdateOption.ALLOW_FIELD_ADDITION);

        BQTableConfig bqTableConfig = bqJobConfig.getBQTableConfig();
        JobInfo.WriteDisposition writeDisposition = bqTableConfig.getWriteDisposition();

        TableId tableId = TableId.of(bqTableConfig.getDatasetName(), tableName);
        LoadJobConfiguration loadJobConfiguration = LoadJobConfiguration.newBuilder(tableId, sourceURIs)
                .setCreateDisposition(createDisposition)
                .setWriteDisposition(writeDisposition)
                .setFormatOptions(FormatOptions.json())
                .setMaxBadRecords(maxBadRecords)
                .setSchema(bqTableConfig.getBqTableSchema())
                .build();

        // A random UUID per call keeps parallel loads from the load task's pool from sharing a job
        // id.
        JobId jobId = JobId.of(UUID.randomUUID().toString());
        Job loadJob = bigQueryClient.create(JobInfo.newBuilder(loadJobConfiguration)
                .setJobId(jobId)
                .build());

        // Wait for the JSON load job from GCS to finish
        try {
            // waitFor returns the refreshed job once it is done, or null if the job no longer
            // exists, a case checked just below.
            loadJob = loadJob.waitFor();
        } catch (InterruptedException e) {
            throw new BigQueryLoadJobException("Load job thread got interrupted", e);
        } catch (BigQueryException e) {
            log.warn("Caught BigQueryException ", e);
            String errorMessage = e.getMessage();
            // With a structured error, the message becomes the job's execution errors. loadJob is
            // still the job returned by create here, because the assignment from waitFor never
            // completed.
            if (e.getError() != null) {
                errorMessage = getBQErrorsMessage(loadJob);
            }
            throw new BigQueryLoadJobException(errorMessage, e);
        }
        // Check for errors
        if (loadJob == null) {
            throw new BigQueryLoadJobException("Job no longer exists");
        }

        // A job can finish and still have failed, so its final status error is checked, not just
        // the absence of an exception.
        if (loadJob.getStatus().getError() != null) {
            String errorMessage = getBQErrorsMessage(loadJob);
            throw new BigQueryLoadJobException(errorMessage);
        }
    }

    /**
     * Joins at most BQ_ERRORS_DEFAULT_LIMIT execution errors with newlines for the exception text,
     * while every error is logged at debug level. It returns an empty string when the status has
     * no execution error list.
     */
    String getBQErrorsMessage(Job loadJob) {
        Optional<List<BigQueryError>> bqErrors = Optional.ofNullable(loadJob.getStatus().getExecutionErrors());
        String errorMessage = "";
        if (bqErrors.isPresent()) {
            errorMessage = bqErrors.get().stream()
                    .limit(BQJobConfig.BQ_ERRORS_DEFAULT_LIMIT)
                    .map(BigQueryError::toString)
                    .collect(Collectors.joining("\n"));
            bqErrors.get().stream()
                    .map(BigQueryError::toString)
                    .forEach(log::debug);
        }
        return errorMessage;
    }
}
