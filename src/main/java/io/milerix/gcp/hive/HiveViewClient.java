/*
 * Offers the same Hive query operations as HiveClient, but the caller supplies the sync column,
 * results come back as Lists, and a table base path adds a filesystem route. When the partition
 * column equals IWConfigFacade.DEFAULT_TIMESTAMP_COLUMN, partitions are not queried from Hive.
 * Instead, the entry names directly under tableBasePath are listed and returned as bare names, not
 * in "column=value" form. For that route, the incremental variant treats the last sync value as a
 * number and keeps only entries numerically greater than it.
 */
package io.milerix.gcp.hive;

import milerix.tools.config.IWConstants;
import milerix.tools.hive.HiveUtils;
import milerix.tools.hive.ResultSetWrapper;
import milerix.tools.utils.IngestionFileSystemUtil;

import io.milerix.gcp.bigquery.exception.BigQueryDataConversionException;
import io.milerix.gcp.bigquery.exception.BigQueryExportException;
import io.milerix.gcp.bigquery.exception.BigQuerySchemaException;
import io.milerix.gcp.bigquery.export.IWConfigFacade;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveViewClient {
    private final String hiveDBName;
    private final String hiveTableName;

    public String getHiveDBName() {
        return hiveDBName;
    }

    public String getHiveTableName() {
        return hiveTableName;
    }

    public String getSyncColName() {
        return syncColName;
    }

    private final HiveMetaStoreClient metaStoreClient;
    /**
     * Supplied by the caller rather than derived from an entity type. The filter in
     * getIncrementalPartitions and the max() query both use it as is.
     */
    private final String syncColName;

    /**
     * A directory whose direct children are treated as partitions by the filesystem listing
     * methods.
     */
    private final String tableBasePath;

    private static final Logger log = LoggerFactory.getLogger(HiveClient.class);

    public HiveViewClient(String hiveDBName, String hiveTableName, HiveMetaStoreClient metaStoreClient, String syncColName, String tableBasePath) {
        this.hiveDBName = hiveDBName;
        this.hiveTableName = hiveTableName;
        this.metaStoreClient = metaStoreClient;
        this.syncColName = syncColName;
        this.tableBasePath = tableBasePath;
    }

    public List<String> getAllPartitions(String partitionColName) throws IOException {

        // The comparison ignores case. On this route the return values are plain entry names such
        // as "25", not "column=value" strings as in the query route.
        if (IWConfigFacade.DEFAULT_TIMESTAMP_COLUMN.equalsIgnoreCase(partitionColName)) {
            return getAllViewPartitions();
        }
        log.debug(String.format("Fetching partitions from hiveSchema %s and hiveTable %s", hiveDBName, hiveTableName));

        List<String> partitions = new ArrayList<>();
        String query = String.format("select distinct `%s` from `%s`.`%s`", partitionColName, hiveDBName, hiveTableName);
        partitions.addAll(getPartitions(partitionColName, query));
        return partitions;
    }

    public List<String> getIncrementalPartitions(String lastSyncTimestamp, String currentMaxTS, String partitionColName) throws IOException {
        // On this route currentMaxTS is ignored. lastSyncTimestamp must be blank or parse as a
        // long, otherwise a NumberFormatException is thrown.
        if (IWConfigFacade.DEFAULT_TIMESTAMP_COLUMN.equalsIgnoreCase(partitionColName)) {
            return getIncrementalViewPartitions(lastSyncTimestamp);
        }

        boolean conservativeSyncEnabled = IWConfigFacade.isConservativeSyncEnabled();
        // Same bound rule as HiveClient: the lower bound is inclusive only with conservative sync,
        // and the upper bound is always inclusive.
        String compOp = conservativeSyncEnabled ? "=" : "";
        String query = String.format("select distinct `%s` from `%s`.`%s` where %s >%s '%s' and %s <= '%s'",
                partitionColName, hiveDBName, hiveTableName,
                syncColName, compOp, lastSyncTimestamp,
                syncColName, currentMaxTS);

        List<String> partitions = getPartitions(partitionColName, query);
        log.info("Got Hive partitions to sync :" + partitions);
        return partitions;
    }

    /**
     * Rows are kept in the order the result set returns them. Entries are unique only because the
     * queries use distinct.
     */
    private List<String> getPartitions(String partitionColName, String query) {
        ResultSetWrapper resultSetWrapper = HiveUtils.execStmt("jobId", "bqExport", hiveDBName, query);
        List<String> partitions = new ArrayList<>();
        Validate.notNull(resultSetWrapper, "Got no results from query " + query);

        try {
            ResultSet rs = resultSetWrapper.getResultSet();
            while (rs.next()) {
                partitions.add(String.format("%s=%s", partitionColName, rs.getString(partitionColName)));
            }
        } catch (SQLException e) {
            throw new BigQueryExportException(e);
        } finally {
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
        // The same fallbacks apply as in HiveClient: no row gives Timestamp(Long.MIN_VALUE) as
        // text, and a NULL max gives "null".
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
     * The target is dropped before the statements run. The keywords setting is inserted at index 0
     * of the caller's list, which must therefore be mutable.
     */
    private void createHiveTable(String hiveSchemaName, String hiveTableName, List<String> statements) throws TException, SQLException {
        HiveUtils.dropTableIfExists(hiveSchemaName, hiveTableName, "jobId", "bqExport");
        if (IWConstants.SUPPORT_RESERVED_KEYWORDS) {
            // pre-pend
            statements.add(0, "set hive.support.sql11.reserved.keywords = false");
        }
        HiveUtils.execStmts("jobId", "bqExport", statements);
    }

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

    public String getRowCount() {
        try {
            return HiveUtils.getRowCount(hiveDBName, hiveTableName, null, null, "jobId", "bqExport", false);
        } catch (SQLException e) {
            throw new BigQueryExportException("Failed to check table count " + e.getMessage(), e);
        }
    }

    /**
     * Returns the partition directories newer than the last synced partition.
     */
    public List<String> getIncrementalViewPartitions(String lastSyncPartition) throws IOException {
        FileSystem fs = IngestionFileSystemUtil.getFileSystem(tableBasePath);
        // A blank value maps to Long.MIN_VALUE, so every numeric entry is kept and a first run
        // returns all partitions.
        Long lastSyncedPartition = StringUtils.isNotBlank(lastSyncPartition) ? Long.parseLong(lastSyncPartition) : Long.MIN_VALUE;
        List<String> appendedPartitions = new ArrayList<>();
        FileStatus[] fileStatuses = fs.listStatus(new Path(tableBasePath));
        for (FileStatus status : fileStatuses) {
            String partitionName = status.getPath().getName();
            // Every entry under the base path, files included, must have a name that parses as a
            // long. For example, if the last sync value is "20" and the entries are "10", "25" and
            // "30", the result is "25" and "30". The comparison is numeric, so "9" sorts below
            // "10".
            Long partVal = Long.parseLong(partitionName);
            if (partVal > lastSyncedPartition) {
                // The value added is the re-formatted number, not the raw name. A directory named
                // "007" is returned as "7".
                appendedPartitions.add(String.valueOf(partVal));
            }
            // This logs every entry examined, whether or not it was added.
            log.info("Adding changed Partitions " + partVal);
        }

        appendedPartitions.stream().forEach(e -> log.info("Appended Part Val " + e));
        return appendedPartitions;
    }

    public List<String> getAllViewPartitions() throws IOException {
        FileSystem fs = IngestionFileSystemUtil.getFileSystem(tableBasePath);
        FileStatus[] fileStatuses = fs.listStatus(new Path(tableBasePath));
        // Names are returned unparsed and unfiltered, in the order listStatus yields them, and
        // non-numeric entries are included.
        List<String> allPartitions = Arrays.asList(fileStatuses).stream().map(fileStatus -> fileStatus.getPath().getName()).collect(Collectors.toList());
        allPartitions.stream().forEach(e -> log.info("Part Val " + e));
        return allPartitions;
    }
}
