/*
 * Makes sure the BigQuery dataset and table described by a job's table config exist when the task
 * runs. It reads the project, dataset, location, table id, schema and partition flag from that
 * config and hands them to the artifact handler. The dataset is created before the table.
 */
package io.milerix.gcp.bigquery.job;

import io.milerix.gcp.bigquery.BQArtifactHandler;
import io.milerix.gcp.bigquery.model.BQJobConfig;
import io.milerix.gcp.bigquery.model.BQTableConfig;

public class BQArtifactCreationTask implements BQTask {

    private final BQJobConfig bqJobConfig;
    private final BQArtifactHandler bqArtifactHandler;

    public BQArtifactCreationTask(BQJobConfig bqJobConfig, BQArtifactHandler bqArtifactHandler) {
        this.bqJobConfig = bqJobConfig;
        this.bqArtifactHandler = bqArtifactHandler;
    }

    @Override
    public void execute() {
        createBQArtifacts();
    }

    private void createBQArtifacts() {
        BQTableConfig bqParam = bqJobConfig.getBQTableConfig();
        bqArtifactHandler.createDatasetIfNotExists(bqParam.getProjectId(),
                bqParam.getDatasetName(), bqParam.getBqDatasetLocation());
        // This call runs after the dataset call so the dataset it names already exists; only the
        // dataset name, and not the project id, is passed here.
        bqArtifactHandler.createTableIfNotExists(bqParam.getDatasetName(),
                bqParam.getTableId(), bqParam.getBqTableSchema(), bqParam.isPartitioned());
    }
}
