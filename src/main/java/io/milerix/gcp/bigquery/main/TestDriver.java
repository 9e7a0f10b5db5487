/*
 * Command-line entry point run through Hadoop's ToolRunner. Positional arguments are packed into a
 * map keyed by BigQuery and Hive setting names, and two optional settings are copied from the
 * Hadoop configuration. The map and the configuration are then handed to a replication engine,
 * whose replicate call does the work. The process exits with 1 if any exception escapes, and
 * otherwise with the status run returns, which is 0.
 */
package io.milerix.gcp.bigquery.main;

import io.milerix.gcp.bigquery.HiveBQReplicationEngine;
import io.milerix.gcp.bigquery.model.BQJobConfig;
import io.milerix.gcp.bigquery.model.HiveColInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestDriver extends Configured implements Tool {

    private static final Logger log = LoggerFactory.getLogger(TestDriver.class);

    public static void main(String[] args) {
        TestDriver synchronizer = new TestDriver();
        int status = 0;
        try {
            // ToolRunner moves generic Hadoop options such as -D key=value into the configuration
            // and passes only the remaining arguments to run.
            status = ToolRunner.run(synchronizer, args);
        } catch (Exception e) {
            log.error("Failed to export data to BigQuery due to " + e.getMessage(), e);
            System.exit(1);
        }
        System.exit(status);
    }

    /**
     * Expects at least 13 positional arguments in fixed order, indexes 0 to 12. With fewer, an
     * ArrayIndexOutOfBoundsException is thrown, which main turns into exit code 1; arguments past
     * index 12 are ignored.
     */
    private static Map<String, Object> initializeJobArgMap(String[] args) {
        System.out.println("Got Args: " + Arrays.toString(args));
        Map<String, Object> jobArgMap = new HashMap<>();
        String tableId = args[0];
        jobArgMap.put(BQJobConfig.HIVE_TABLE_MONGO_ID, tableId);

        String projectId = args[1];
        jobArgMap.put(BQJobConfig.BQ_PROJECT_ID, projectId);

        String datasetId = args[2];
        jobArgMap.put(BQJobConfig.BQ_DATASET_NAME, datasetId);

        String targetTableId = args[3];
        jobArgMap.put(BQJobConfig.BQ_TABLE_NAME, targetTableId);

        String bqDatasetLocation = args[4];
        jobArgMap.put(BQJobConfig.BQ_DATASET_LOCATION, bqDatasetLocation);

        String bucketId = args[5];
        jobArgMap.put(BQJobConfig.BQ_STAGING_BUCKET_ID, bucketId);

        String gsonKeyFilePath = args[6];
        jobArgMap.put(BQJobConfig.SERVICE_ACCOUNT_JSON_KEY_FILE_PATH, gsonKeyFilePath);

        String stagingGcsPath = args[7];
        jobArgMap.put(BQJobConfig.BQ_LOAD_STAGING_PATH, stagingGcsPath);

        String hiveSchemaName = args[8];
        jobArgMap.put(BQJobConfig.HIVE_SCHEMA_NAME, hiveSchemaName);

        String hiveTableName = args[9];
        jobArgMap.put(BQJobConfig.HIVE_TABLE_NAME, hiveTableName);

        // The column list is comma-separated colon pairs, e.g. "id:int,name:string" gives two
        // HiveColInfo entries built from the parts before and after the first colon; a spec with
        // no colon throws ArrayIndexOutOfBoundsException, and anything after a second colon is
        // dropped.
        String colSelStr = args[10];
        List<HiveColInfo> colSelected =
                Arrays.stream(colSelStr.split(","))
                      .map(colSpec -> new HiveColInfo(colSpec.split(":")[0], colSpec.split(":")[1]))
                      .collect(Collectors.toList());
        jobArgMap.put(BQJobConfig.SELECTED_SRC_COLS, colSelected);

        jobArgMap.put(BQJobConfig.SYNC_TYPE, args[11]);

        jobArgMap.put(BQJobConfig.BQ_WRITE_DISPOSITION, args[12]);
        return jobArgMap;
    }

    @Override
    public int run(String[] args) throws Exception {

        Map<String, Object> jobArgMap = initializeJobArgMap(args);
        // Generic options (-D key=value) reach getConf(); these two are handed on only when given.
        if (getConf().get(HiveBQReplicationEngine.IW_BQ_LOAD_JOB_ID_KEY) != null) {
            jobArgMap.put(HiveBQReplicationEngine.IW_BQ_LOAD_JOB_ID_KEY, getConf().get(HiveBQReplicationEngine.IW_BQ_LOAD_JOB_ID_KEY));
        }
        if (getConf().get(BQJobConfig.PARTITION_COL_INFO) != null) {
            // The configured value fills the first HiveColInfo argument and the second is left
            // null.
            jobArgMap.put(BQJobConfig.PARTITION_COL_INFO, new HiveColInfo(getConf().get(BQJobConfig.PARTITION_COL_INFO), null));
        }
        log.info("[JOB ARGS]: "+ jobArgMap);

        HiveBQReplicationEngine engine =
                new HiveBQReplicationEngine(jobArgMap, getConf());
        // Any failure inside replicate propagates out of run and becomes exit code 1 in main, so
        // reaching the return means the replication completed.
        engine.replicate();

        return 0;
    }
}
