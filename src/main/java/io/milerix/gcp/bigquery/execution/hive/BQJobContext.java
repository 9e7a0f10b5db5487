/*
 * Holds the shared collaborators of one export job: the Hive client, the BigQuery helper, the
 * artifact handler and the sync manager. The task factory can then take them all from one object
 * when it builds the task list. Every field is final and set once in the constructor, and the
 * getters only return them.
 */
package io.milerix.gcp.bigquery.execution.hive;

import io.milerix.gcp.bigquery.BQArtifactHandler;
import io.milerix.gcp.bigquery.export.SyncManager;
import io.milerix.gcp.hive.HiveClient;

public class BQJobContext {
    private final HiveClient hiveClient;
    private final BQHelper bqHelper;
    private final BQArtifactHandler bqArtifactHandler;
    private final SyncManager syncManager;

    public BQJobContext(HiveClient hiveClient,
                        BQHelper bqHelper,
                        BQArtifactHandler bqArtifactHandler,
                        SyncManager syncManager) {
        this.hiveClient = hiveClient;
        this.bqHelper = bqHelper;
        this.bqArtifactHandler = bqArtifactHandler;
        this.syncManager = syncManager;
    }

    public HiveClient getHiveClient() {
        return hiveClient;
    }

    public BQHelper getBqHelper() {
        return bqHelper;
    }

    public BQArtifactHandler getBqArtifactHandler() {
        return bqArtifactHandler;
    }

    public SyncManager getSyncManager() {
        return syncManager;
    }
}
