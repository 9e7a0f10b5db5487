package io.milerix.gcp.bigquery.export;

import io.milerix.gcp.bigquery.model.SyncInfo;

import java.util.List;

/**
 * Manager to track last updated sync time.This will
 * be used to determine the partitions to sync.
 *
 */
public interface SyncManager {
    /**
     * Returns the maximum sync time of partitions of table
     * in hive.
     */
    String getMaxTimestamp();

    /**
     * Updates the last sync timestamp.
     */
    void updateSyncTimestamp(String syncTimestamp);

    /**
     * @return the last sync timestamp as string.
     */
    String getLastSyncTimestamp();


    /**
     * Return the list of partition name specs
     * from hive.
     */
    List<String> getPartitionsToSync(String partitionCol, SyncInfo.SyncType syncType, String startTimestamp,
                                       String endTimestamp);
}
