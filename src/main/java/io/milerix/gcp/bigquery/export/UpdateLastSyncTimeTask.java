/*
 * Holds a SyncManager and a timestamp fixed at construction; when run as a BQTask, execute writes
 * that timestamp through updateSyncTimestamp.
 */
package io.milerix.gcp.bigquery.export;

import io.milerix.gcp.bigquery.job.BQTask;

/**
 * Updates the last sync info.
 */
public class UpdateLastSyncTimeTask implements BQTask {

    private final SyncManager syncManager;
    private final String lastSyncTimestamp;

    public UpdateLastSyncTimeTask(SyncManager syncManager,
                                  String lastSyncTimestamp) {
        this.syncManager = syncManager;
        this.lastSyncTimestamp = lastSyncTimestamp;
    }

    @Override
    public void execute() {
        syncManager.updateSyncTimestamp(lastSyncTimestamp);
    }
}
