/*
 * Describes how a sync runs: its type (incremental or full) and its write mode (append or
 * truncate). extractSyncInfo builds one from a job argument map.
 */
package io.milerix.gcp.bigquery.model;

import java.util.Map;

public class SyncInfo {
    private final SyncType syncType;

    public enum SyncType {
        INCREMENTAL, FULL;
    }

    public enum SyncMode {APPEND, TRUNCATE;}

    private final SyncMode syncMode;

    public SyncInfo(SyncType syncType, SyncMode syncMode) {
        this.syncType = syncType;
        this.syncMode = syncMode;
    }

    public SyncType getSyncType() {
        return syncType;
    }

    public SyncMode getSyncMode() {
        return syncMode;
    }

    public static SyncInfo extractSyncInfo(Map<String, Object> jobArgMap) {
        String syncTypeStr = (String) jobArgMap.get(BQJobConfig.SYNC_TYPE);
        // Only the value "Full", in any letter case, selects FULL. A missing key, a null value or
        // any other text selects INCREMENTAL. A non-String value fails the cast.
        SyncType syncType = "Full".equalsIgnoreCase(syncTypeStr) ? SyncType.FULL : SyncType.INCREMENTAL;

        // The mode is TRUNCATE whatever the job arguments contain.
        SyncMode syncMode = SyncMode.TRUNCATE;

        return new SyncInfo(syncType, syncMode);
    }
}
