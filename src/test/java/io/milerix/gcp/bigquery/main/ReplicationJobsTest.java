package io.milerix.gcp.bigquery.main;

import static io.milerix.gcp.bigquery.StandIns.PROJECT;
import static io.milerix.gcp.bigquery.StandIns.STAGING;
import static io.milerix.gcp.bigquery.StandIns.exported;
import static io.milerix.gcp.bigquery.StandIns.hive;
import static io.milerix.gcp.bigquery.StandIns.job;
import static io.milerix.gcp.bigquery.StandIns.partitions;
import static io.milerix.gcp.bigquery.StandIns.rows;
import static io.milerix.gcp.bigquery.StandIns.staging;
import static io.milerix.gcp.bigquery.StandIns.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.DatasetInfo;
import com.google.cloud.bigquery.StandardTableDefinition;
import com.google.cloud.bigquery.TableDefinition;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TableInfo;
import com.google.cloud.bigquery.TimePartitioning;
import com.google.cloud.bigquery.ViewDefinition;

import io.milerix.gcp.bigquery.StandIns;
import io.milerix.gcp.bigquery.exception.BigQueryExportException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.util.ToolRunner;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs as the program runs them: TestDriver over embedded Hive and the stand-ins. */
public class ReplicationJobsTest {
    private static final String DATASET = "jobs_it";
    /**
     * ORC source template where %s is the table name. In the incremental test the largest exported
     * ziw_updated_timestamp becomes the recorded lastExportedTime.
     */
    private static final String ORDERS = "CREATE TABLE it.%s (id INT, customer STRING, amount DECIMAL(10,2), "
            + "order_date DATE, ziw_updated_timestamp TIMESTAMP) STORED AS ORC";
    private static BigQuery bigQuery;
    /**
     * Id of the tables document for it.orders, reused by every test that exports that table.
     */
    private static String ordersId;

    @BeforeClass
    public static void createSource() throws Exception {
        StandIns.start();
        bigQuery = BigQueryOptions.newBuilder().setProjectId(PROJECT).build().getService();
        // Three rows over two order dates, two on 2024-01-01 and one on 2024-01-02, which the
        // partitioned tests expect as two day partitions.
        hive("CREATE DATABASE IF NOT EXISTS it", "DROP TABLE IF EXISTS it.orders", String.format(ORDERS, "orders"),
                "INSERT INTO it.orders VALUES (1, 'ada', 12.50, '2024-01-01', '2024-01-01 09:00:00'), "
                        + "(2, 'bob', 7.25, '2024-01-01', '2024-01-01 10:00:00'), "
                        + "(3, 'cy', 100.00, '2024-01-02', '2024-01-02 11:00:00')");
        // Unlike textTable, this document sets only storage_format orc, with no hdfs_path or
        // column list.
        ordersId = table("{configuration: {storage_format: 'orc'}}");
    }

    @After
    public void resetSettings() {
        System.clearProperty("bq_view_create");
        System.clearProperty("bq_col_overrides");
        System.clearProperty("bq_sync_conservative");
    }

    /**
     * Builds the driver's command line. ToolRunner moves the -D options into the Configuration:
     * the job id always, and the partition column only when partitionCol is not null. They are
     * followed by thirteen positional arguments in a fixed order. A failing run is expected to
     * throw, which is what the failure tests assert on.
     */
    private static void drive(String jobId, String partitionCol, String tableId, String source, String target,
                              String cols, String syncType) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("-D", "iw.bq.load.jobId=" + jobId));
        if (partitionCol != null) {
            args.addAll(Arrays.asList("-D", "partition.col.info=" + partitionCol));
        }
        args.addAll(Arrays.asList(tableId, PROJECT, DATASET, target, "US", "test-bucket", "", STAGING, "it", source,
                cols, syncType, "WRITE_TRUNCATE"));
        assertEquals(0, ToolRunner.run(new TestDriver(), args.toArray(new String[0])));
    }

    private static String schema(String table) {
        StandardTableDefinition definition = bigQuery.getTable(DATASET, table).getDefinition();
        return definition.getSchema().getFields().stream().map(f -> f.getName() + ":" + f.getType())
                .collect(Collectors.joining(","));
    }

    @Test
    public void unpartitionedExportLoadsTheSelectedColumnsAndRemovesTheStaging() throws Exception {
        String jobId = job(ordersId, "table", "", "");
        // cols lists name:hivetype pairs and only those columns are exported, so
        // ziw_updated_timestamp does not reach the target.
        drive(jobId, null, ordersId, "orders", "orders_flat", "id:int,customer:string,amount:decimal,order_date:date", "Full");

        assertEquals("id:INTEGER,customer:STRING,amount:NUMERIC,order_date:DATE", schema("orders_flat"));
        // Decimals are expected without trailing zeros, so 12.50 becomes 12.5 and 100.00 becomes
        // 100. Dates are expected as yyyy-MM-dd strings. With no partition column, all rows go to
        // __UNPARTITIONED__.
        assertEquals(Arrays.asList("{\"id\":1,\"customer\":\"ada\",\"amount\":12.5,\"order_date\":\"2024-01-01\"}",
                "{\"id\":2,\"customer\":\"bob\",\"amount\":7.25,\"order_date\":\"2024-01-01\"}",
                "{\"id\":3,\"customer\":\"cy\",\"amount\":100,\"order_date\":\"2024-01-02\"}"),
                rows(DATASET, "orders_flat", "__UNPARTITIONED__"));
        // Driver runs clean up, so this table and job's staging folder is gone afterwards.
        assertFalse(staging(ordersId, jobId).exists());
    }

    @Test
    public void emptyTableOnlyCreatesDatasetAndTable() throws Exception {
        // A table with the ORC layout but no rows, so the export has nothing to stage.
        hive("DROP TABLE IF EXISTS it.no_orders", String.format(ORDERS, "no_orders"));
        String tableId = table("{configuration: {storage_format: 'orc'}}");
        drive(job(tableId, "table", "", ""), null, tableId, "no_orders", "no_orders", "id:int", "Full");

        assertEquals("id:INTEGER", schema("no_orders"));
        // Not even an __UNPARTITIONED__ file exists, so only the table was created and no rows
        // were loaded.
        assertTrue(partitions(DATASET, "no_orders").isEmpty());
    }

    @Test
    public void loadWithMoreBadRowsThanTheThresholdFailsAndRemovesTheStaging() {
        // customer holds names, so every row is bad once the column is loaded as INTEGER
        System.setProperty("bq_col_overrides", "customer:-:INTEGER");
        String jobId = job(ordersId, "table", "", "");

        // The driver fails with BigQueryExportException. The staging is still removed and no
        // partition file is written, so a failed load leaves neither staged nor loaded rows.
        assertThrows(BigQueryExportException.class,
                () -> drive(jobId, null, ordersId, "orders", "orders_bad", "id:int,customer:string", "Full"));
        assertFalse(staging(ordersId, jobId).exists());
        assertTrue(partitions(DATASET, "orders_bad").isEmpty());
    }

    @Test
    public void partitionedFullExportLoadsEachDayAndCreatesTheView() throws Exception {
        // Asks the driver to also create a view over the partitioned table, checked below as
        // orders_daily_vw.
        System.setProperty("bq_view_create", "true");
        String jobId = job(ordersId, "table", "", "");
        drive(jobId, "order_date", ordersId, "orders", "orders_daily", "id:int,customer:string", "Full");

        // order_date is a DATE column, and the target is expected to be created with DAY time
        // partitioning.
        assertEquals(TimePartitioning.Type.DAY,
                ((StandardTableDefinition) bigQuery.getTable(DATASET, "orders_daily").getDefinition()).getTimePartitioning().getType());
        assertEquals(Arrays.asList("20240101", "20240102"), partitions(DATASET, "orders_daily"));
        assertEquals(Arrays.asList("{\"id\":1,\"customer\":\"ada\"}", "{\"id\":2,\"customer\":\"bob\"}"),
                rows(DATASET, "orders_daily", "20240101"));
        assertEquals(Arrays.asList("{\"id\":3,\"customer\":\"cy\"}"), rows(DATASET, "orders_daily", "20240102"));
        ViewDefinition view = bigQuery.getTable(DATASET, "orders_daily_vw").getDefinition();
        // The view exposes _PARTITIONTIME under the Hive partition column's name and addresses the
        // table as project.dataset.table.
        assertEquals("select *, _PARTITIONTIME as order_date from test-project.jobs_it.orders_daily", view.getQuery());
        assertFalse(staging(ordersId, jobId).exists());
    }

    @Test
    public void partitioningMismatchWithTheBigQueryTableFailsBeforeAnyTask() throws Exception {
        // The two guard tables are created by the test itself with opposite partitioning, so the
        // dataset must exist first.
        if (bigQuery.getDataset(DATASET) == null) {
            bigQuery.create(DatasetInfo.of(DATASET));
        }
        TableDefinition daily = StandardTableDefinition.newBuilder()
                .setTimePartitioning(TimePartitioning.of(TimePartitioning.Type.DAY)).build();
        bigQuery.create(TableInfo.of(TableId.of(DATASET, "guard_flat"), StandardTableDefinition.newBuilder().build()));
        bigQuery.create(TableInfo.of(TableId.of(DATASET, "guard_daily"), daily));
        String jobId = job(ordersId, "table", "", "");

        // A partition column against an unpartitioned table is rejected, and so is no partition
        // column against a day-partitioned table. Each message names the kind of table found.
        BigQueryExportException partitioned = assertThrows(BigQueryExportException.class,
                () -> drive(jobId, "order_date", ordersId, "orders", "guard_flat", "id:int", "Full"));
        assertTrue(partitioned.getMessage(), partitioned.getMessage().contains("BigQuery table is a non partitioned one"));
        BigQueryExportException unpartitioned = assertThrows(BigQueryExportException.class,
                () -> drive(jobId, null, ordersId, "orders", "guard_daily", "id:int", "Full"));
        assertTrue(unpartitioned.getMessage(), unpartitioned.getMessage().contains("BigQuery table is a partitioned one"));
        // The check runs before any task: nothing is staged and neither table receives a partition
        // file.
        assertFalse(staging(ordersId, jobId).exists());
        assertTrue(partitions(DATASET, "guard_flat").isEmpty());
        assertTrue(partitions(DATASET, "guard_daily").isEmpty());
    }

    @Test
    public void metastoreClientPrintsTheDatabases() {
        // System.out is swapped for a buffer and restored in finally, so a failure inside main
        // cannot leave later tests printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            TestHiveMetastoreClient.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Takes the text after the header "List all dbs:" and splits it on commas. The list must
        // include default and the database it made in setup.
        List<String> databases = Arrays.asList(printed.toString().split("List all dbs:\n")[1].split(","));
        assertTrue(databases.toString(), databases.containsAll(Arrays.asList("default", "it")));
    }

    @Test
    public void incrementalExportLoadsOnlyChangedDaysAndTracksTheLastSyncTime() throws Exception {
        // A fresh table with one row per day, 2024-01-01 and 2024-01-02, updated at 09:00 and
        // 10:00.
        hive("DROP TABLE IF EXISTS it.inc_orders", String.format(ORDERS, "inc_orders"),
                "INSERT INTO it.inc_orders VALUES (1, 'ada', 1.00, '2024-01-01', '2024-01-01 09:00:00'), "
                        + "(2, 'bob', 2.00, '2024-01-02', '2024-01-02 10:00:00')");
        String tableId = table("{configuration: {storage_format: 'orc'}}");
        String jobId = job(tableId, "table", "", "");
        String cols = "id:int,customer:string";
        drive(jobId, "order_date", tableId, "inc_orders", "inc_orders", cols, "Incremental");
        assertEquals(Arrays.asList("20240101", "20240102"), partitions(DATASET, "inc_orders"));
        // The largest exported update time, 2024-01-02 10:00:00, is stored in Java timestamp
        // string form with a trailing .0.
        assertEquals("2024-01-02 10:00:00.0", exported(tableId).getString("lastExportedTime"));

        // a row stamped exactly at the last sync time is new only to a conservative sync
        hive("INSERT INTO it.inc_orders VALUES (3, 'cy', 3.00, '2024-01-03', '2024-01-02 10:00:00')");
        // Row 3's update time equals the stored time, so a plain incremental run skips it and
        // 20240103 does not appear. With bq_sync_conservative set, the boundary row counts as new
        // and its day is loaded.
        drive(jobId, "order_date", tableId, "inc_orders", "inc_orders", cols, "Incremental");
        assertEquals(Arrays.asList("20240101", "20240102"), partitions(DATASET, "inc_orders"));
        System.setProperty("bq_sync_conservative", "true");
        drive(jobId, "order_date", tableId, "inc_orders", "inc_orders", cols, "Incremental");
        assertEquals(Arrays.asList("20240101", "20240102", "20240103"), partitions(DATASET, "inc_orders"));
        // Cleared here, and again in resetSettings, so the next run uses the default comparison.
        System.clearProperty("bq_sync_conservative");

        File untouchedDay = new File(StandIns.BIGQUERY, DATASET + "/inc_orders/20240102.json");
        // Modification time of a day already loaded, used below to show that this day is not
        // loaded again.
        long loaded = untouchedDay.lastModified();
        // Adds row 4 on 2024-01-01 with a later update time, then rewrites the table without row
        // 1. Only 2024-01-01 has a row newer than the last sync, so only that day is reloaded, and
        // WRITE_TRUNCATE leaves row 4 alone in it.
        hive("INSERT INTO it.inc_orders VALUES (4, 'dee', 4.00, '2024-01-01', '2024-01-05 08:00:00')",
                "INSERT OVERWRITE TABLE it.inc_orders SELECT * FROM it.inc_orders WHERE id <> 1");
        drive(jobId, "order_date", tableId, "inc_orders", "inc_orders", cols, "Incremental");
        // the changed day is replaced; the others are not loaded again
        assertEquals(Arrays.asList("{\"id\":4,\"customer\":\"dee\"}"), rows(DATASET, "inc_orders", "20240101"));
        assertEquals(loaded, untouchedDay.lastModified());
        assertEquals("2024-01-05 08:00:00.0", exported(tableId).getString("lastExportedTime"));
    }

    /** A text-format source: one comma-separated directory per ingestion under <hdfs_path>/csv/. */
    private static String textTable(String name) throws Exception {
        // Each text table lives under target/standin/text/<name>. The folder is deleted first
        // because the table is EXTERNAL, and dropping it in Hive leaves the ingestion folders of
        // earlier runs on disk.
        File base = new File("target/standin/text/" + name);
        FileUtils.deleteDirectory(base);
        hive("DROP TABLE IF EXISTS it." + name, String.format("CREATE EXTERNAL TABLE it.%s (id INT, name STRING, "
                + "score DECIMAL(10,2)) PARTITIONED BY (ziw_ingested_timestamp STRING) ROW FORMAT DELIMITED "
                + "FIELDS TERMINATED BY ',' LOCATION '%s/csv'", name, base.getAbsolutePath()));
        // The tables document gives hdfs_path and each column's targetSqlType as a java.sql.Types
        // code (4 INTEGER, 12 VARCHAR, 3 DECIMAL), with precision and scale for score.
        return table(String.format("{configuration: {storage_format: 'text'}, hdfs_path: '%s', columns: ["
                + "{name: 'id', targetSqlType: 4}, {name: 'name', targetSqlType: 12},"
                + "{name: 'score', targetSqlType: 3, targetPrecison: 10, targetScale: 2}]}", base.getPath()));
    }

    private static void ingest(String name, String millis, String values) throws Exception {
        // Each ingestion is one partition whose folder is csv/<millis> under the table's base. The
        // given VALUES are inserted into it, so the folder name is the ingestion time in epoch
        // milliseconds.
        hive(String.format("ALTER TABLE it.%s ADD PARTITION (ziw_ingested_timestamp='%s') LOCATION '%s/csv/%s'",
                        name, millis, new File("target/standin/text/" + name).getAbsolutePath(), millis),
                String.format("INSERT INTO it.%s PARTITION (ziw_ingested_timestamp='%s') VALUES %s", name, millis, values));
    }

    @Test
    public void textTableExportsEachIngestionDirectoryIntoItsDay() throws Exception {
        String tableId = textTable("events_full");
        ingest("events_full", "1704103200000", "(1, 'open', 1.50), (2, 'click', 2.25)");
        ingest("events_full", "1704189600000", "(3, 'close', 0.75)");
        String jobId = job(tableId, "table", "", "");
        // With ziw_ingested_timestamp as the partition column, each ingestion directory is
        // expected in the day of its timestamp: 1704103200000 in 20240101 and 1704189600000 in
        // 20240102.
        drive(jobId, "ziw_ingested_timestamp", tableId, "events_full", "events_full", "id:int,score:decimal", "Full");

        assertEquals("id:INTEGER,score:NUMERIC", schema("events_full"));
        assertEquals(Arrays.asList("{\"id\":1,\"score\":1.5}", "{\"id\":2,\"score\":2.25}"),
                rows(DATASET, "events_full", "20240101"));
        assertEquals(Arrays.asList("{\"id\":3,\"score\":0.75}"), rows(DATASET, "events_full", "20240102"));

        // without a partition column the whole table is exported unpartitioned
        drive(jobId, null, tableId, "events_full", "events_flat", "id:int,name:string", "Full");
        assertEquals(Arrays.asList("__UNPARTITIONED__"), partitions(DATASET, "events_flat"));
        // All three rows of both ingestions land in the single unpartitioned file.
        assertEquals(3, rows(DATASET, "events_flat", "__UNPARTITIONED__").size());
    }

    @Test
    public void incrementalTextExportTakesOnlyNewIngestionDirectories() throws Exception {
        String tableId = textTable("events_inc");
        ingest("events_inc", "1704103200000", "(1, 'open', 1.50)");
        String jobId = job(tableId, "table", "", "");
        drive(jobId, "ziw_ingested_timestamp", tableId, "events_inc", "events_inc", "id:int,name:string", "Incremental");
        assertEquals(Arrays.asList("20240101"), partitions(DATASET, "events_inc"));
        // For a text source, lastExportedTime is the newest ingestion directory name in epoch
        // milliseconds, not a timestamp string.
        assertEquals("1704103200000", exported(tableId).getString("lastExportedTime"));

        File firstDay = new File(StandIns.BIGQUERY, DATASET + "/events_inc/20240101.json");
        long loaded = firstDay.lastModified();
        ingest("events_inc", "1704189600000", "(2, 'close', 0.75)");
        // Only the new directory 1704189600000 is loaded. The first day's file keeps its
        // modification time.
        drive(jobId, "ziw_ingested_timestamp", tableId, "events_inc", "events_inc", "id:int,name:string", "Incremental");
        assertEquals(Arrays.asList("{\"id\":2,\"name\":\"close\"}"), rows(DATASET, "events_inc", "20240102"));
        assertEquals(loaded, firstDay.lastModified());
        assertEquals("1704189600000", exported(tableId).getString("lastExportedTime"));
    }
}
