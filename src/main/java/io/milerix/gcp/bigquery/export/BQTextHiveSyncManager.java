/*
 * Keeps the export sync state of one table: it reads and writes the last exported timestamp in a
 * MongoDB collection under this object's id, finds the newest available timestamp, and lists the
 * partitions to sync. When the sync column is the default timestamp column, timestamps are numeric
 * strings. In that case the maximum comes from the numeric names of the entries under the table
 * base path, and the initial last-sync value is Long.MIN_VALUE. Otherwise the maximum comes from
 * the Hive view client, and the initial value is a SQL Timestamp at epoch zero.
 */
package io.milerix.gcp.bigquery.export;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.mongodb.store;
import milerix.tools.utils.IngestionFileSystemUtil;

import io.milerix.gcp.bigquery.model.SyncInfo;
import io.milerix.gcp.hive.HiveViewClient;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BQTextHiveSyncManager implements SyncManager {
    private String tableBasePath;
    private store mongoClient;
    private HiveViewClient hiveViewClient;
    public final String id;

    private static final Logger log = LoggerFactory.getLogger(BQTextHiveSyncManager.class);
    private static final String EXPORT_COLLECTION_NAME = "tables_export";
    private static final String LAST_SYNC_TIME_KEY = "lastExportedTime";
    private static final String EXPORT_DESTINATION_KEY = "destination";

    public BQTextHiveSyncManager(String id, store mongoClient, HiveViewClient hiveViewClient,
                                 String tableBasePath) {
        this.tableBasePath = tableBasePath;
        this.mongoClient = mongoClient;
        this.hiveViewClient = hiveViewClient;
        this.id = id;
        log.info("Base table Path " + tableBasePath);
    }

    @Override
    public String getMaxTimestamp() {
        if(!IWConfigFacade.DEFAULT_TIMESTAMP_COLUMN.equalsIgnoreCase(hiveViewClient.getSyncColName())) {
            return hiveViewClient.getMaxTimeStamp();
        } else {
            /* Logic for getting max timestamp from Table Base Path*/
            Long maxTimeStamp = Long.MIN_VALUE;
            FileSystem fs = IngestionFileSystemUtil.getFileSystem(tableBasePath);
            try {
                // Every entry name under the base path must parse as a long, or
                // NumberFormatException is thrown; e.g. entries 100 and 250 give "250", and an
                // empty directory gives Long.MIN_VALUE as a string.
                FileStatus[] fileStatuses =fs.listStatus(new Path(tableBasePath));
                for(FileStatus status : fileStatuses) {
                    String partitionName = status.getPath().getName();
                    Long partVal = Long.parseLong(partitionName);
                    maxTimeStamp = Math.max(maxTimeStamp, partVal);
                }
            } catch(IOException e ) {
                // The IOException is rethrown unchecked, so callers of this interface method need
                // no throws clause.
                throw new RuntimeException("Error while getting list status",e);
            }
            return String.valueOf(maxTimeStamp);
        }
    }

    @Override
    public void updateSyncTimestamp(String syncTimestamp) {
        DBObject exportTableObject =  new BasicDBObject();
        exportTableObject.put(LAST_SYNC_TIME_KEY, syncTimestamp);
        exportTableObject.put(EXPORT_DESTINATION_KEY, "BigQuery");
        DBObject queryObj = new BasicDBObject();
        // new ObjectId(id) throws IllegalArgumentException if id is not a valid ObjectId hex
        // string.
        queryObj.put("_id", new ObjectId(id));
        mongoClient.update(EXPORT_COLLECTION_NAME, exportTableObject, queryObj);
        log.info("Updated last sync timestamp to : " + syncTimestamp);
    }

    @Override
    public String getLastSyncTimestamp() {
        DBObject queryObject = new BasicDBObject();
        queryObject.put("_id", new ObjectId(id));
        DBObject dbObject = mongoClient.findOne(EXPORT_COLLECTION_NAME, queryObject);
        log.debug("Got export db object: " + dbObject);

        // These defaults apply only when the stored document has no lastExportedTime; the default
        // timestamp column uses Long.MIN_VALUE so that every numeric partition compares greater.
        String lastSyncTimestamp = String.valueOf(new Timestamp(0L));

        if(IWConfigFacade.DEFAULT_TIMESTAMP_COLUMN.equalsIgnoreCase(hiveViewClient.getSyncColName()))
            lastSyncTimestamp = String.valueOf(Long.MIN_VALUE);

        if (dbObject != null && dbObject.get(LAST_SYNC_TIME_KEY) != null) {
            // The cast assumes the value was stored as a string, as updateSyncTimestamp writes it;
            // any other stored type throws ClassCastException.
            lastSyncTimestamp = (String)dbObject.get(LAST_SYNC_TIME_KEY);
        }
        // Only a missing document triggers this write, so the next read finds the default that was
        // stored here. A document that exists without the key is left unchanged.
        if (dbObject == null) {
            // Update initial timestamp
            updateSyncTimestamp(lastSyncTimestamp);
        }
        log.info("Last sync timestamp: " + lastSyncTimestamp);
        return lastSyncTimestamp;
    }

    @Override
    public List<String> getPartitionsToSync(String partitionColName, SyncInfo.SyncType syncType,
                                            String startTimestamp, String endTimestamp) {
        List<String> partitionSpecs = new ArrayList<>();
        try {
            // FULL takes every partition of the column; any other sync type asks only for
            // partitions between startTimestamp and endTimestamp.
            if (SyncInfo.SyncType.FULL.equals(syncType)) {
                partitionSpecs.addAll(hiveViewClient.getAllPartitions(partitionColName));
            } else {
                List<String> incrementalPartitions = hiveViewClient.getIncrementalPartitions(startTimestamp, endTimestamp,
                        partitionColName);
                partitionSpecs.addAll(incrementalPartitions);
            }
        } catch (IOException e) {
            throw new RuntimeException("Error while getting changedPartitions", e);
        }
        return partitionSpecs;
    }
}
