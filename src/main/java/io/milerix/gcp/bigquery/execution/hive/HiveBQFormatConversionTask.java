/*
 * Copies the selected columns of a Hive source table into a temporary external table whose rows
 * are stored as JSON by the hcatalog JsonSerDe at a configured location. execute first drops and
 * recreates that temporary table, then sends the Hive client one list made of ADD JAR lines, the
 * configured Hive settings and a single INSERT OVERWRITE. When the table config has partitions,
 * both the CREATE and the INSERT use a dummy partition column filled with the source partition
 * column formatted as yyyyMMdd. The INSERT then keeps only rows matching the configured partition
 * specs. Every value comes from the HiveTableConfig given at construction; the stored SyncInfo is
 * not read by these methods.
 */
package io.milerix.gcp.bigquery.execution.hive;

import com.google.common.base.Joiner;

import io.milerix.gcp.bigquery.export.IWConfigFacade;
import io.milerix.gcp.bigquery.job.BQTask;
import io.milerix.gcp.bigquery.model.HiveColInfo;
import io.milerix.gcp.bigquery.model.HiveTableConfig;
import io.milerix.gcp.bigquery.model.SyncInfo;
import io.milerix.gcp.hive.HiveClient;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveBQFormatConversionTask implements BQTask {

    private static final Logger log = LoggerFactory.getLogger(HiveBQFormatConversionTask.class);
    private static final String ADDJAR_STMT_FMT = "ADD JAR %s";
    /**
     * Placeholders in order: target schema, temp table, partition column, select list, source
     * schema, source table, filter expression, IN value list; the partition column has no fixed
     * value, so it is filled from the last expression of the select list.
     */
    private static final String INSERT_QUERY_WITH_PARTITIONS = "INSERT OVERWRITE table `%s`.`%s` PARTITION (`%s`) SELECT %s FROM `%s`.`%s` where %s in (%s)";
    private static final String INSERT_QUERY_WITHOUT_PARTITIONS = "INSERT OVERWRITE table `%s`.`%s` SELECT %s FROM `%s`.`%s`";

    /**
     * The JsonSerDe makes each row a JSON record, and LOCATION puts the table's files at the
     * configured temp location.
     */
    private static final String CREATE_TABLE_STMT_WITH_PARTITIONS =
             "CREATE EXTERNAL TABLE `%s`.`%s` (%s) " +
                    "PARTITIONED BY (%s) " +
                    "ROW FORMAT SERDE 'org.apache.hive.hcatalog.data.JsonSerDe' " +
                    "LOCATION '%s'";

    private static final String CREATE_TABLE_STMT_WITHOUT_PARTITIONS =
             "CREATE EXTERNAL TABLE `%s`.`%s` (%s) " +
                    "ROW FORMAT SERDE 'org.apache.hive.hcatalog.data.JsonSerDe' " +
                    "LOCATION '%s'";

    private final HiveTableConfig hiveTableConfig;
    private final SyncInfo syncInfo;
    private final HiveClient hiveClient;


    HiveBQFormatConversionTask(HiveTableConfig hiveTableConfig, SyncInfo syncInfo, HiveClient hiveClient) {
        this.hiveTableConfig = hiveTableConfig;
        this.syncInfo = syncInfo;
        this.hiveClient = hiveClient;
    }


    @Override
    public void execute() {
        convertToBQFormat();
    }

    private void convertToBQFormat() {
        convertToJson();
    }


    /*
        Create a temporary table on selected cols with json schema and input PartitionSpec
        Insert into temporary table from original table
     */
    private void convertToJson() {
        // Must run before the insert, since the INSERT OVERWRITE targets the temp table this
        // creates.
        dropAndCreateTable();

        // Insert into temp table from the main table
        List<String> colSelected = hiveTableConfig.getColSelected()
                .stream().map(HiveColInfo::getColName)
                .collect(Collectors.toList());

        // Backtick-quotes and joins the names, e.g. [id, name] becomes `id`,`name`, in the same
        // order that createColSpecs uses for the table columns.
        String commaSeparatedColNames = createCommaSepStrWithQuotes(colSelected, "`");
        String insertStmt = buildInsertStatement(commaSeparatedColNames);
        log.info("Insert statement " +  insertStmt);

        // Both insert variants are built and logged; hasPartitions only decides which one is
        // executed.
        String insertStmtWithPartitions = buildInsertStatementForPartitionedTable(commaSeparatedColNames);
        log.info("Partitions Query " +  insertStmtWithPartitions);
        String hiveInsertStmt = hiveTableConfig.hasPartitions() ? insertStmtWithPartitions: insertStmt;
        // ADD JAR lines come first, then the Hive settings, then the insert, and all are passed in
        // one executeStmts call in that order.
        List<String> hiveStmtList = getAddJarStmts();
        hiveStmtList.addAll(hiveTableConfig.getHiveConfVars());
        hiveStmtList.add(hiveInsertStmt);
        hiveClient.executeStmts(hiveStmtList);
    }

    private List<String> getAddJarStmts() {
        return hiveTableConfig.getAuxJars()
                .stream().map(jar -> String.format(ADDJAR_STMT_FMT, jar))
                .collect(Collectors.toList());
    }

    /**
     * Takes the text after the first '=' of each spec, trimmed, and wraps it for day formatting,
     * e.g. "dt = X" becomes date_format('X','yyyyMMdd'); a spec with no '=' throws
     * ArrayIndexOutOfBoundsException, and text after a second '=' is dropped.
     */
    private String createQuotedPartitionValForDateTime(List<String> partitionSpecs) {
        List<String> partitionValues = partitionSpecs
                .stream().map(spec -> spec.split("=")[1].trim())
                .map(value -> String.format("date_format('%s','yyyyMMdd')", value))
                .collect(Collectors.toList());
        return createCommaSepStrWithQuotes(partitionValues, "");
    }

    String buildInsertStatementForPartitionedTable(String commaSeparatedColNames) {

        // The default timestamp column gets its own path because it is first converted from
        // milliseconds to a time value, as shown below.
        if(IWConfigFacade.DEFAULT_TIMESTAMP_COLUMN.equalsIgnoreCase(hiveTableConfig.getPartitionColName())) {
            return buildInsertStatementForDefaultTimestampPartitionedTable(commaSeparatedColNames);
        }

        // Appended as the last select expression and aliased to the dummy partition column, so
        // each row's partition is its source value reduced to yyyyMMdd.
        String formattedDateTimeClause = String.format("date_format(`%s`,'yyyyMMdd') " +
                        "as `%s`",
                hiveTableConfig.getPartitionColName(),
                hiveTableConfig.getDummyPartColName());
        commaSeparatedColNames = commaSeparatedColNames
                + ","
                + formattedDateTimeClause;

        // The WHERE clause compares the day-formatted source column with the day-formatted spec
        // values, so only rows whose day matches one of the specs are copied.
        return String.format(INSERT_QUERY_WITH_PARTITIONS,
                hiveTableConfig.getSchemaName(),
                hiveTableConfig.getTempTableName(),
                hiveTableConfig.getDummyPartColName(),
                commaSeparatedColNames,
                hiveTableConfig.getSchemaName(),
                hiveTableConfig.getTableName(),
                String.format("date_format(`%s`,'yyyyMMdd')", hiveTableConfig.getPartitionColName()),
                createQuotedPartitionValForDateTime(hiveTableConfig.getPartitionSpecs())
        );
    }

    String buildInsertStatementForDefaultTimestampPartitionedTable(String commaSeparatedColNames) {
        /* For default timestamp column need to convert to timestamp*/
        String formattedTimestampClause=String.format("from_unixtime(cast(%s as bigint) DIV 1000)",hiveTableConfig.getPartitionColName());
        String formattedDateTimeClause = String.format("date_format(%s,'yyyyMMdd') " +
                "as `%s`",formattedTimestampClause
                ,hiveTableConfig.getDummyPartColName());
        commaSeparatedColNames = commaSeparatedColNames
                + ","
                + formattedDateTimeClause;

        // Here the filter compares the raw column, and the partition specs are joined as they are,
        // with no quoting and no splitting on '=', so each spec string appears literally in the IN
        // list.
        return String.format(INSERT_QUERY_WITH_PARTITIONS,
                hiveTableConfig.getSchemaName(),
                hiveTableConfig.getTempTableName(),
                hiveTableConfig.getDummyPartColName(),
                commaSeparatedColNames,
                hiveTableConfig.getSchemaName(),
                hiveTableConfig.getTableName(),
                hiveTableConfig.getPartitionColName(),
                createCommaSepStrWithQuotes(hiveTableConfig.getPartitionSpecs(),"")
        );
    }

    /**
     * Copies every row of the source table, with no WHERE clause and no partition clause.
     */
    private String buildInsertStatement(String commaSeparatedColNames) {
        return String.format(INSERT_QUERY_WITHOUT_PARTITIONS,
                hiveTableConfig.getSchemaName(),
                hiveTableConfig.getTempTableName(),
                commaSeparatedColNames,
                hiveTableConfig.getSchemaName(),
                hiveTableConfig.getTableName());
    }

    String buildCreateTableStmtWithPartition(String commaSeparatedColSpecs, String partitionColSpec) {
        return String.format(CREATE_TABLE_STMT_WITH_PARTITIONS,
                hiveTableConfig.getSchemaName(),
                hiveTableConfig.getTempTableName(),
                commaSeparatedColSpecs,
                partitionColSpec,
                hiveTableConfig.getTempTableLocation());
    }

    private String buildCreateTableStmt(String commaSeparatedColSpecs) {
        return String.format(CREATE_TABLE_STMT_WITHOUT_PARTITIONS,
                hiveTableConfig.getSchemaName(),
                hiveTableConfig.getTempTableName(),
                commaSeparatedColSpecs,
                hiveTableConfig.getTempTableLocation() );
    }

    /**
     * Dropping first lets the CREATE, which has no IF NOT EXISTS, run even when an earlier run
     * left the temp table behind.
     */
    private void dropAndCreateTable() {
        hiveClient.dropTable(hiveTableConfig.getSchemaName(),
                hiveTableConfig.getTempTableName());
        String commaSeparatedColSpecs = createColSpecs();
        // Built from the dummy name and type, e.g. `dummy_part` string; it is used only when the
        // table has partitions.
        String partitionColSpec = String.format("`%s` %s",
                hiveTableConfig.getDummyPartColName(),
                hiveTableConfig.getDummyPartColType());
        String createTableStmt = hiveTableConfig.hasPartitions()?
                buildCreateTableStmtWithPartition(commaSeparatedColSpecs, partitionColSpec):
                buildCreateTableStmt(commaSeparatedColSpecs);
        // The ADD JAR lines go ahead of the CREATE, which names the JsonSerDe class.
        List<String> hiveCreateTableStmts = getAddJarStmts();
        hiveCreateTableStmts.add(createTableStmt);
        hiveClient.createTable(hiveTableConfig.getSchemaName(),
                hiveTableConfig.getTempTableName(),
                hiveCreateTableStmts);
    }


    /**
     * Column definitions follow the order of getColSelected, the same order the insert's select
     * list uses, so columns line up by position.
     */
    private String createColSpecs() {
        List<HiveColInfo> colSelected =hiveTableConfig.getColSelected();
        List<String> colSpecs = colSelected
                .stream()
                .map(HiveColInfo::toColSpec)
                .collect(Collectors.toList());
        return Joiner.on(',').join(colSpecs);
    }

    /**
     * Wraps each name in quoteChar and joins with commas; with an empty quoteChar the names are
     * only joined, and an empty list gives an empty string.
     */
    private String createCommaSepStrWithQuotes(List<String> columnNames, String quoteChar) {
        List<String> colList = columnNames.stream()
                .map(name ->  quoteChar + name + quoteChar)
                .collect(Collectors.toList());
        return Joiner.on(',').join(colList);
    }
}
