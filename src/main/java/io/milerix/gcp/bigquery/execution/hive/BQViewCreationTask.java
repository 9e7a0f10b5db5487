/*
 * Creates a view, unless one exists, named after the BigQuery table plus "_vw". The view selects
 * every column and exposes the ingestion partition time under the Hive partition column name. For
 * example, table t in project p and dataset d with partition column dt gives view t_vw over
 * "select *, _PARTITIONTIME as dt from p.d.t".
 */
package io.milerix.gcp.bigquery.execution.hive;

import io.milerix.gcp.bigquery.BQArtifactHandler;
import io.milerix.gcp.bigquery.job.BQTask;
import io.milerix.gcp.bigquery.model.BQJobConfig;
import io.milerix.gcp.bigquery.model.BQTableConfig;

public class BQViewCreationTask implements BQTask {

    private final BQJobConfig bqJobConfig;
    private final BQArtifactHandler bqArtifactHandler;

    public BQViewCreationTask(BQJobConfig bqJobConfig,
                              BQArtifactHandler bqArtifactHandler) {
        this.bqJobConfig = bqJobConfig;
        this.bqArtifactHandler = bqArtifactHandler;
    }

    @Override
    public void execute() {
        final String partitionColName = bqJobConfig.getHiveTableConfig().getPartitionColName();
        final BQTableConfig bqTableConfig = bqJobConfig.getBQTableConfig();
        final String viewName = bqTableConfig.getTableId() + "_vw";
        final String qualifiedTableName = String.format("%s.%s.%s", bqTableConfig.getProjectId(),
                bqTableConfig.getDatasetName(), bqTableConfig.getTableId());
        // _PARTITIONTIME is BigQuery's pseudo column for ingestion-time partitioned tables.
        final String query = String.format("select *, _PARTITIONTIME as %s from %s", partitionColName,
                qualifiedTableName);

        bqArtifactHandler.createViewIfNotExists(bqTableConfig.getDatasetName(), viewName, query);
    }
}
