/*
 * Checks the HiveQL that the conversion task builds to copy a partitioned Hive table into its _bq
 * staging table. One case uses a date partition column and the other the ingested timestamp
 * column. The helper fixes the table sales.orders, two selected columns and the mongo table id t1,
 * and varies only the partition column and its specs.
 */
package io.milerix.gcp.bigquery.execution.hive;

import static org.junit.Assert.assertEquals;

import io.milerix.gcp.bigquery.model.HiveColInfo;
import io.milerix.gcp.bigquery.model.HiveTableConfig;

import java.util.Arrays;

import org.junit.Test;

public class HiveBQFormatConversionTaskTest {

    /**
     * The two other constructor arguments are null; the statement is expected to build without
     * them.
     */
    private static String insert(String partitionCol, String... specs) {
        HiveTableConfig config = HiveTableConfig.newBuilder("sales", "orders")
                .withColSelected(Arrays.asList(new HiveColInfo("id", "int"), new HiveColInfo("customer", "string")))
                .withPartitionColSpec(new HiveColInfo(partitionCol, "date"))
                .withPartitionColInfo(Arrays.asList(specs))
                .withMongoTableId("t1")
                .createHiveTableInfo();
        return new HiveBQFormatConversionTask(config, null, null).buildInsertStatementForPartitionedTable("`id`,`customer`");
    }

    @Test
    public void datePartitionColumnSelectsAndNamesEachDay() {
        // For a date column, both the SELECT and the where clause reduce values to yyyyMMdd. Each
        // spec's value after the '=' is then compared in that form, so '2024-01-01' matches rows
        // of that day.
        assertEquals("INSERT OVERWRITE table `sales`.`orders_t1_bq` PARTITION (`ziw_bq_part_col`) SELECT `id`,`customer`,"
                        + "date_format(`order_date`,'yyyyMMdd') as `ziw_bq_part_col` FROM `sales`.`orders` where "
                        + "date_format(`order_date`,'yyyyMMdd') in (date_format('2024-01-01','yyyyMMdd'),"
                        + "date_format('2024-01-02','yyyyMMdd'))",
                insert("order_date", "order_date=2024-01-01", "order_date=2024-01-02"));
    }

    @Test
    public void ingestedTimestampPartitionsAreEpochMillisecondDirectories() {
        // Here the specs are raw epoch milliseconds. The where clause compares them to the column
        // as they are, while the day is derived by first dividing by 1000 for from_unixtime; for
        // example, 1704103200000 becomes 1704103200 seconds.
        assertEquals("INSERT OVERWRITE table `sales`.`orders_t1_bq` PARTITION (`ziw_bq_part_col`) SELECT `id`,`customer`,"
                        + "date_format(from_unixtime(cast(ziw_ingested_timestamp as bigint) DIV 1000),'yyyyMMdd') as "
                        + "`ziw_bq_part_col` FROM `sales`.`orders` where ziw_ingested_timestamp in (1704103200000,1704189600000)",
                insert("ziw_ingested_timestamp", "1704103200000", "1704189600000"));
    }
}
