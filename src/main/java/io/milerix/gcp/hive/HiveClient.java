/*
 * Runs Hive queries against one fixed database and table through HiveUtils. It lists distinct
 * partition column values, either all of them or only those whose rows fall in a sync timestamp
 * window. It also reads the maximum sync timestamp, fetches the HCatalog schema, and drops,
 * recreates or runs statements for other tables. The sync column is fixed at construction from the
 * entity type. getMaxTimeStamp and the upper bound of getIncrementalPartitions therefore both read
 * the same column. SQL and metastore failures are rethrown as the project's BigQuery exception
 * types.
 */
package io.milerix.gcp.hive;

import milerix.tools.config.IWConstants;
import milerix.tools.hive.HiveUtils;
import milerix.tools.hive.ResultSetWrapper;

import io.milerix.gcp.bigquery.exception.BigQueryDataConversionException;
import io.milerix.gcp.bigquery.exception.BigQueryExportException;
import io.milerix.gcp.bigquery.exception.BigQuerySchemaException;
import io.milerix.gcp.bigquery.export.IWConfigFacade;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveClient {
    private final String hiveDBName;
    private final String hiveTableName;

    public String getHiveDBName() {
        return hiveDBName;
    }

    public String getHiveTableName() {
        return hiveTableName;
    }

    private final HiveMetaStoreClient metaStoreClient;
    private final String entityType;
    /**
     * Chosen once in the constructor and used by both the incremental partition filter and the
     * max-timestamp query.
     */
    private final String syncColName;

    private static final Logger log = LoggerFactory.getLogger(HiveClient.class);

    public HiveClient(String hiveDBName, String hiveTableName, HiveMetaStoreClient metaStoreClient, String entityType) {
        this.hiveDBName = hiveDBName;
        this.hiveTableName = hiveTableName;
        this.metaStoreClient = metaStoreClient;
        this.entityType = entityType;
        syncColName = getSyncColNameForEntity(entityType);
    }

    /**
     * "source" in any letter case maps to ziw_target_start_timestamp. Every other value, including
     * null, maps to ziw_updated_timestamp, because equalsIgnoreCase on null returns false.
     */
    private String getSyncColNameForEntity(String entityType) {
        if ("source".equalsIgnoreCase(entityType)) {
            return "ziw_target_start_timestamp";
        } else {
            return "ziw_updated_timestamp";
        }
    }

    public Set<String> getAllPartitions(String partitionColName) {
        log.debug(String.format("Fetching partitions from hiveSchema %s and hiveTable %s", hiveDBName, hiveTableName));

        Set<String> partitions = new HashSet<>();
        // The backticks quote the column, database and table identifiers. The values are inserted
        // into the SQL as plain text.
        String query = String.format("select distinct `%s` from `%s`.`%s`", partitionColName, hiveDBName, hiveTableName);
        partitions.addAll(getPartitions(partitionColName, query));
        return partitions;
    }

    public Set<String> getIncrementalPartitions(String lastSyncTimestamp, String currentMaxTS, String partitionColName) {

        boolean conservativeSyncEnabled = IWConfigFacade.isConservativeSyncEnabled();
        // With conservative sync the lower bound is inclusive, otherwise exclusive. For bounds T1
        // and T2 the clause reads "col >= 'T1' and col <= 'T2'" or "col > 'T1' and col <= 'T2'".
        // The upper bound is always inclusive.
        String compOp = conservativeSyncEnabled ? "=" : "";
        String query = String.format("select distinct `%s` from `%s`.`%s` where %s >%s '%s' and %s <= '%s'",
                partitionColName, hiveDBName, hiveTableName,
                syncColName, compOp, lastSyncTimestamp,
                syncColName, currentMaxTS);

        Set<String> partitions = getPartitions(partitionColName, query);
        log.info("Got Hive partitions to sync :" + partitions);
        return partitions;
    }

    /**
     * Each row becomes a "column=value" string, for example "dt=2". A SQL NULL value gives
     * "dt=null". The Set removes repeated entries.
     */
    private Set<String> getPartitions(String partitionColName, String query) {
        ResultSetWrapper resultSetWrapper = HiveUtils.execStmt("jobId", "bqExport", hiveDBName, query);
        Set<String> partitions = new HashSet<>();
        // A null wrapper fails here with an IllegalArgumentException, before the try block, so the
        // finally close is never reached for it.
        Validate.notNull(resultSetWrapper, "Got no results from query " + query);

        try {
            ResultSet rs = resultSetWrapper.getResultSet();
            while (rs.next()) {
                partitions.add(String.format("%s=%s", partitionColName, rs.getString(partitionColName)));
            }
        } catch (SQLException e) {
            throw new BigQueryExportException(e);
        } finally {
            // Closing happens in finally, and a close failure is only logged. Otherwise it would
            // replace the collected result or the original SQL exception.
            try {
                resultSetWrapper.close();
            } catch (SQLException e) {
                log.warn("Could not close result set due to " + e.getMessage(), e);
            }
        }

        log.info("Got partitions from hive to sync to BigQuery : " + partitions);

        return partitions;
    }

    public String getMaxTimeStamp() {
        // If the query returns no row, the caller gets the text of Timestamp(Long.MIN_VALUE). If
        // max() is SQL NULL, for example on an empty table, getTimestamp returns null and
        // String.valueOf gives the string "null".
        String maxTS = String.valueOf(new Timestamp(Long.MIN_VALUE));
        String query = String.format("select max(%s) from `%s`.`%s`", syncColName, hiveDBName, hiveTableName);
        ResultSetWrapper resultSetWrapper = HiveUtils.execStmt("jobId", "bqExport", hiveDBName, query);
        try {
            ResultSet rs = resultSetWrapper.getResultSet();
            if (rs.next()) {
                Timestamp timestamp = rs.getTimestamp(1);
                maxTS = String.valueOf(timestamp);
            }
            return maxTS;
        } catch (SQLException e) {
            throw new BigQueryExportException(e);
        } finally {
            try {
                resultSetWrapper.close();
            } catch (SQLException e) {
                log.warn("Could not close result set due to " + e.getMessage(), e);
            }
        }
    }

    /**
     * setInput records the table in the job's configuration, and the schema is then read back from
     * that same configuration. The Configuration passed in is only the starting point for the job.
     */
    public HCatSchema getHCatSchema(Configuration conf) {
        try {
            Job job = Job.getInstance(conf);
            HCatInputFormat.setInput(job, hiveDBName, hiveTableName);
            return HCatInputFormat.getTableSchema(job.getConfiguration());
        } catch (IOException e) {
            throw new BigQuerySchemaException(String.format("Failed to fetch schema for source table `%s`.`%s` " +
                    e.getMessage(), hiveDBName, hiveTableName), e);
        }
    }

    public void createTable(String hiveSchemaName, String hiveTableName, List<String> statements) {
        try {
            createHiveTable(hiveSchemaName, hiveTableName, statements);
        } catch (TException | SQLException e) {
            throw new BigQueryDataConversionException("Could not convert data to BigQuery compatible format for table " +
                    hiveSchemaName + "." + hiveTableName + "  " + e.getMessage(), e);
        }
    }

    /**
     * The target table is dropped first, so the statements always run against a fresh table.
     * Prepending the keywords setting modifies the caller's list in place, so the list must allow
     * add(0, ...). A fixed-size list would throw UnsupportedOperationException.
     */
    private void createHiveTable(String hiveSchemaName, String hiveTableName, List<String> statements) throws TException, SQLException {
        HiveUtils.dropTableIfExists(hiveSchemaName, hiveTableName, "jobId", "bqExport");
        if (IWConstants.SUPPORT_RESERVED_KEYWORDS) {
            // pre-pend
            statements.add(0, "set hive.support.sql11.reserved.keywords = false");
        }
        HiveUtils.execStmts("jobId", "bqExport", statements);
    }

    /**
     * Runs the statements as given, with no drop and no keyword setting, under the "bqLoad" label
     * rather than "bqExport".
     */
    public void executeStmts(List<String> stmts) {
        try {
            HiveUtils.execStmts("jobId", "bqLoad", stmts);
        } catch (SQLException e) {
            throw new BigQueryDataConversionException("Failed to convert to BQFormat " + e.getMessage(), e);
        }
    }

    public void dropTable(String hiveSchemaName, String hiveTableName) {
        HiveUtils.dropTableIfExists(hiveSchemaName, hiveTableName, "jobId", "bqExport");
    }

    public HiveMetaStoreClient getMetaStoreClient() {
        return metaStoreClient;
    }

    /**
     * The count comes back as a String from HiveUtils. Only SQLException is translated.
     */
    public String getRowCount() {
        try {
            return HiveUtils.getRowCount(hiveDBName, hiveTableName, null, null, "jobId", "bqExport", false);
        } catch (SQLException e) {
            throw new BigQueryExportException("Failed to check table count " + e.getMessage(), e);
        }
    }
}
