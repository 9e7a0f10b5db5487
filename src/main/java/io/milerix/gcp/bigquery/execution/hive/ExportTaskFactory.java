/*
 * Builds the ordered task list for one Hive-to-BigQuery export from the job config and context.
 * Artifact creation always comes first, so the BigQuery table is created even when nothing is
 * loaded. Conversion and load are added only when there is data to sync. Cleanup, last-sync update
 * and view creation then follow, each under its own flag. The list follows data flow: conversion
 * before load, and the sync time update and view after the load.
 */
package io.milerix.gcp.bigquery.execution.hive;

import com.google.common.collect.Lists;

import io.milerix.gcp.bigquery.export.IWConfigFacade;
import io.milerix.gcp.bigquery.export.UpdateLastSyncTimeTask;
import io.milerix.gcp.bigquery.job.BQArtifactCreationTask;
import io.milerix.gcp.bigquery.job.BQTask;
import io.milerix.gcp.bigquery.model.BQJobConfig;
import io.milerix.gcp.bigquery.model.HiveTableConfig;
import io.milerix.gcp.bigquery.model.SyncInfo;
import io.milerix.gcp.hive.HiveClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportTaskFactory {
    private static Logger log = LoggerFactory.getLogger(ExportTaskFactory.class);

    static List<BQTask> getTasks(BQJobConfig bqJobConf,
                                 BQJobContext jobContext) {
        final HiveTableConfig hiveTableConfig = bqJobConf.getHiveTableConfig();
        final HiveClient hiveClient = jobContext.getHiveClient();

        boolean isTableEmpty;
        // With the default timestamp partition column, the row count query is skipped and the
        // table is treated as non-empty. Otherwise only a row count equal to the string "0" marks
        // it empty.
        if (IWConfigFacade.DEFAULT_TIMESTAMP_COLUMN.equalsIgnoreCase(hiveTableConfig.getPartitionColName())) {
            isTableEmpty = false;
        } else {
            isTableEmpty = "0".equals(hiveClient.getRowCount());
        }

        final HiveBQFormatConversionTask hiveBQFormatConversionTask = new HiveBQFormatConversionTask(hiveTableConfig,
                bqJobConf.getSyncInfo(),
                hiveClient);

        final BQHelper bqHelper = jobContext.getBqHelper();
        final BQArtifactCreationTask bqArtifactCreationTask = new BQArtifactCreationTask(bqJobConf,
                jobContext.getBqArtifactHandler());
        final BQLoadTask bqLoadTask = new BQLoadTask(bqJobConf, bqHelper);
        final String datasetName = bqJobConf.getBQTableConfig().getDatasetName();
        final String tableId = bqJobConf.getBQTableConfig().getTableId();

        ArrayList<BQTask> tasks = Lists.newArrayList();
        // create artifacts
        tasks.add(bqArtifactCreationTask);
        // A partitioned Hive table with no partition specs means no new partitions, so only
        // artifact creation is queued. This check takes precedence over emptiness.
        if (hiveTableConfig.hasPartitions() && CollectionUtils.isEmpty(hiveTableConfig.getPartitionSpecs())) {
            log.info(String.format("No new partitions in table `%s`.`%s` Trying to create table in BigQuery" +
                            " ( `%s`.`%s` ) if does not exists", hiveTableConfig.getSchemaName(),
                    hiveTableConfig.getTableName(), datasetName, tableId));
        } else if (isTableEmpty) {
            log.info(String.format("No data in table `%s`.`%s` Trying to create table in BigQuery" +
                            " ( `%s`.`%s` ) if does not exists", hiveTableConfig.getSchemaName(),
                    hiveTableConfig.getTableName(), datasetName, tableId));
        } else {
            log.info(String.format("Adding data sync tasks for table `%s`.`%s` to output BigQuery table `%s`.`%s`",
                    hiveTableConfig.getSchemaName(),
                    hiveTableConfig.getTableName(), datasetName, tableId));
            // The conversion and load tasks are built above on every call but enter the list only
            // in this branch.
            tasks.add(hiveBQFormatConversionTask);
            tasks.add(bqLoadTask);

            if (bqJobConf.getCleanupAfterJob()) {
                log.info(String.format("Adding cleanup tasks for table `%s`.`%s` to output BigQuery table `%s`.`%s`",
                        hiveTableConfig.getSchemaName(),
                        hiveTableConfig.getTableName(), datasetName, tableId));

                // Queued after the load, this deletes the staging path on success; on failure the
                // load task deletes it itself.
                tasks.add(new BQCleanupTask(bqJobConf.getTempStagingPath(),
                        bqJobConf.getHadoopConf()));
            }

            // The sync time moves forward only for incremental syncs and only when data tasks are
            // queued. A run with no new data leaves it unchanged.
            if (SyncInfo.SyncType.INCREMENTAL.equals(bqJobConf.getSyncInfo().getSyncType())) {
                log.info(String.format("Adding sync time update tasks for table `%s`.`%s` to output BigQuery table `%s`.`%s`",
                        hiveTableConfig.getSchemaName(),
                        hiveTableConfig.getTableName(), datasetName, tableId));
                tasks.add(new UpdateLastSyncTimeTask(jobContext.getSyncManager(),
                        bqJobConf.getLastSyncTimestamp()));
            }

            // View creation is queued last, after any load and sync update.
            if (bqJobConf.createView()) {
                log.info(String.format("Adding create view tasks for table `%s`.`%s` to output BigQuery table `%s`.`%s`",
                        hiveTableConfig.getSchemaName(),
                        hiveTableConfig.getTableName(), datasetName, tableId));
                tasks.add(new BQViewCreationTask(bqJobConf, jobContext.getBqArtifactHandler()));
            }
        }
        return tasks;
    }
}
