package io.milerix.gcp.bigquery.execution.hive;

import static io.milerix.gcp.bigquery.StandIns.PROJECT;
import static io.milerix.gcp.bigquery.StandIns.STAGING;
import static io.milerix.gcp.bigquery.StandIns.partitions;
import static io.milerix.gcp.bigquery.StandIns.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.DatasetInfo;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.LegacySQLTypeName;
import com.google.cloud.bigquery.Schema;

import io.milerix.gcp.bigquery.StandIns;
import io.milerix.gcp.bigquery.exception.BigQueryInvalidInputException;
import io.milerix.gcp.bigquery.model.BQJobConfig;
import io.milerix.gcp.bigquery.model.BQTableConfig;
import io.milerix.gcp.bigquery.model.HiveTableConfig;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;
import org.junit.Test;

public class BQLoadTaskTest {
    private static BigQuery bigQuery;

    @BeforeClass
    public static void start() throws Exception {
        StandIns.start();
        bigQuery = BigQueryOptions.newBuilder().setProjectId(PROJECT).build().getService();
        if (bigQuery.getDataset("load_it") == null) {
            bigQuery.create(DatasetInfo.of("load_it"));
        }
    }

    /**
     * Builds a job that loads the staged files under STAGING/load_test into load_it.<table>, with
     * one INTEGER column id and truncation of the target before writing. partitioned chooses
     * whether the target is day-partitioned. Cleanup after the job is off, so the staged files
     * stay in place.
     */
    private static BQJobConfig jobConfig(boolean partitioned, String table) {
        BQTableConfig tableConfig = BQTableConfig.newBuilder(PROJECT, "load_it").withTableName(table)
                .withBqTableSchema(Schema.of(Field.of("id", LegacySQLTypeName.INTEGER))).setPartitioned(partitioned)
                .setWriteDisposition(JobInfo.WriteDisposition.WRITE_TRUNCATE).createBigQueryParam();
        return BQJobConfig.newBuilder(HiveTableConfig.newBuilder("sales", "orders").createHiveTableInfo(), tableConfig)
                .withParallelism(2).withSourceTableURI(STAGING + "/load_test").withCleanupAfterJob(false)
                .createBigQueryJobConfiguration();
    }

    private static void stage(String file, String rows) throws Exception {
        Path path = new Path(STAGING + "/load_test/" + file);
        try (OutputStream out = FileSystem.get(path.toUri(), new Configuration()).create(path, true)) {
            out.write(rows.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void eachStagedPartitionLoadsIntoItsDayDecorator() throws Exception {
        // Staged folders are named ziw_bq_part_col=yyyyMMdd, and each is expected to land in that
        // day's partition. For example, the two rows under 20240101 end up in 20240101.json, and
        // the single row under 20240102 goes into its own file.
        stage("ziw_bq_part_col=20240101/000000_0", "{\"id\":1}\n{\"id\":2}\n");
        stage("ziw_bq_part_col=20240102/000000_0", "{\"id\":3}\n");
        BQJobConfig config = jobConfig(true, "daily");
        new BQLoadTask(config, new BQHelper(config, bigQuery)).execute();

        assertEquals(Arrays.asList("20240101", "20240102"), partitions("load_it", "daily"));
        assertEquals(Arrays.asList("{\"id\":1}", "{\"id\":2}"), rows("load_it", "daily", "20240101"));
        assertEquals(Arrays.asList("{\"id\":3}"), rows("load_it", "daily", "20240102"));
    }

    @Test
    public void sourceUriOutsideCloudStorageIsRejected() {
        BQJobConfig config = jobConfig(false, "flat");
        config.setSourceURIs(Arrays.asList(STAGING + "/load_test/*", "/tmp/load_test/*"));
        BigQueryInvalidInputException rejected = assertThrows(BigQueryInvalidInputException.class,
                () -> new BQLoadTask(config, new BQHelper(config, bigQuery)).execute());
        assertEquals("Not a GCS uri for source : /tmp/load_test/*", rejected.getMessage());
    }
}
