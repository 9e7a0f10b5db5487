/*
 * Tracks an export's last synced timestamp in a single document of the tables_export collection,
 * identified by the id given at construction, and delegates the max timestamp and partition
 * discovery to HiveClient. getLastSyncTimestamp seeds the document with the epoch timestamp when
 * none exists. updateSyncTimestamp writes the new value together with a fixed destination of
 * BigQuery.
 */
package io.milerix.gcp.bigquery.export;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.mongodb.store;

import io.milerix.gcp.bigquery.model.SyncInfo;
import io.milerix.gcp.hive.HiveClient;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sync manager implementation which writes
 * the sync date to the Mongo collection.
 * The entire sync manager interface is blocking
 *
 */
public class MongoSyncManager implements SyncManager{

    private final static Logger log = LoggerFactory.getLogger(MongoSyncManager.class);
    private static final String EXPORT_COLLECTION_NAME = "tables_export";
    private static final String LAST_SYNC_TIME_KEY = "lastExportedTime";
    private static final String EXPORT_DESTINATION_KEY = "destination";

    /**
     * Must be a valid hex ObjectId string, because new ObjectId(id) throws
     * IllegalArgumentException otherwise, on both reads and writes.
     */
    private final String id;
    private final store mongoClient;
    private final HiveClient hiveClient;

    public MongoSyncManager(String id, store mongoClient,
                            HiveClient hiveClient) {
        this.id = id;
        this.mongoClient = mongoClient;
        this.hiveClient = hiveClient;
    }

    @Override
    public String getMaxTimestamp() {
        return hiveClient.getMaxTimeStamp();
    }

    @Override
    public void updateSyncTimestamp(String syncTimestamp) {
        DBObject exportTableObject = new BasicDBObject();
        exportTableObject.put(LAST_SYNC_TIME_KEY, syncTimestamp);
        exportTableObject.put(EXPORT_DESTINATION_KEY, "BigQuery");
        DBObject queryObj = new BasicDBObject();
        queryObj.put("_id", new ObjectId(this.id));
        mongoClient.update(EXPORT_COLLECTION_NAME, exportTableObject, queryObj);
        log.info("Updated last sync timestamp to : "+syncTimestamp);
    }

    @Override
    public String getLastSyncTimestamp() {
        DBObject queryObject = new BasicDBObject();
        queryObject.put("_id", new ObjectId(this.id));
        DBObject dbObject = store.findOne(EXPORT_COLLECTION_NAME, queryObject);
        log.debug("Got export db object: "+dbObject);
        // The fallback is Timestamp(0).toString(), the epoch rendered in the JVM default time
        // zone, e.g. "1970-01-01 00:00:00.0" under UTC.
        String lastSyncTimestamp =  String.valueOf(new Timestamp(0L));
        if(dbObject != null && dbObject.get(LAST_SYNC_TIME_KEY) != null){
            lastSyncTimestamp = (String) dbObject.get(LAST_SYNC_TIME_KEY);
        }
        /*
            Update the last timestamp.
         */
        if(dbObject == null){
            // Only a missing document is seeded. A document that exists without lastExportedTime
            // still returns the epoch but is not written back.
            updateSyncTimestamp(lastSyncTimestamp);
        }
        log.info("Last sync timestamp: "+lastSyncTimestamp);
        return lastSyncTimestamp;
    }

    @Override
    public List<String> getPartitionsToSync(String partitionColName, SyncInfo.SyncType syncType, String startTimestamp, String endTimestamp) {
        List<String> partitionSpecs = new ArrayList<>();
        // FULL takes every partition of the column. Any other sync type asks Hive for the
        // incremental partitions in the start–end range, copied from the set into the list in the
        // set's iteration order.
        if(SyncInfo.SyncType.FULL.equals(syncType)){
            partitionSpecs.addAll(hiveClient.getAllPartitions(partitionColName));
        }else{
            Set<String> incrementalPartitions = hiveClient.getIncrementalPartitions(startTimestamp, endTimestamp, partitionColName);
            partitionSpecs.addAll(incrementalPartitions);
        }
        return partitionSpecs;
    }
}
