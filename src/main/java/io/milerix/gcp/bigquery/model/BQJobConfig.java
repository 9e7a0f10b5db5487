/*
 * Holds the settings for one job that loads staged files into BigQuery, along with the string keys
 * used in job argument maps. Instances come from Builder via newBuilder, which starts from
 * defaults: parallelism 10, FULL/TRUNCATE sync, cleanup on, error threshold 0, a fresh Hadoop
 * Configuration, entity type "pipeline" and no view. Every field is final except sourceURIs.
 * getSourceURIs fills that list on first use from the staging path and the target table's
 * partition flag, and setSourceURIs can replace it.
 */
package io.milerix.gcp.bigquery.model;

import com.google.common.annotations.VisibleForTesting;

import io.milerix.gcp.bigquery.exception.BigQueryLoadJobException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Basic model class to store the configuration info of a job, including the error record threshold.
 */
public class BQJobConfig {
    /**
     * Keys into job configuration and argument maps; SchemaUtil.extractColSelected reads
     * SELECTED_SRC_COLS from the job argument map.
     */
    public static final String IW_BQ_PARTITION_PARALLELISM = "iw_bq_parallelism";
    public static final String HIVE_AUX_JARS = "bq_hive_aux_jars";
    public static final String HIVE_CONF_OVERRIDES = "bq_hive_conf_vars";
    public static final String BQ_VW_CREATE = "bq_view_create";
    public static final String BQ_TEMP_CLEANUP = "bq_staging_cleanup";
    public static final String BQ_DEBUG_RETAIN = "bq_debug_staging_retain";
    public static final String BQ_PROJECT_ID = "target.project.id";
    public static final String BQ_DATASET_NAME = "target.dataset.id";
    public static final String BQ_TABLE_NAME = "target.table.id";
    public static final String BQ_DATASET_LOCATION = "target.table.datasetLocation";
    public static final String BQ_STAGING_BUCKET_ID = "target.table.staging.bucket.id";
    public static final String SERVICE_ACCOUNT_JSON_KEY_FILE_PATH = "target.table.gson.keyFilePath";
    public static final String BQ_LOAD_ERROR_THRESHOLD = "iw.bq.load.error.threshold";

    //SRC constants
    public static final String HIVE_SCHEMA_NAME = "src.schema";
    public static final String HIVE_TABLE_NAME = "src.tableName";
    public static final String BQ_LOAD_STAGING_PATH = "target.table.staging.path";
    public static final String SELECTED_SRC_COLS = "src.cols";
    public static final String HIVE_TABLE_MONGO_ID = "src.mongo.table.id";
    public static final String SYNC_TYPE = "syncType";
    public static final String ENTITY_TYPE = "entityType";
    public static final String PARTITION_COL_INFO = "partition.col.info";
    public static final String BQ_WRITE_DISPOSITION = "bq_write_disposition";

    //Defaults/Sync behaviour/supported options etc...
    public static final Integer BQ_ERRORS_DEFAULT_LIMIT = 5;
    public static final String TEXT_STORAGE_TYPE = "text";

    public static final String BQ_COL_OVERRIDES = "bq_col_overrides";
    public static final String BQ_ENABLE_WRITE_APPEND = "bq_enable_write_append";

    public enum ENTITY_TYPES {
        TABLE, SOURCE, ADMIN
    }

    /**
     * Stored as given; this class reads none of these settings itself, apart from the staging
     * path, the target table config and the Hadoop conf used in getSourceURIs.
     */
    private final int parallelism;
    /**
     * Staging directory. getTempStagingPath returns it, and getSourceURIs builds every URI from
     * it.
     */
    private final String sourceTableURI;
    private final SyncInfo syncInfo;
    private final boolean cleanupAfterJob;
    private final BQTableConfig bqTableConfig;
    private final HiveTableConfig hiveTableConfig;
    private final int errorRecordThreshold;
    private final Configuration conf;
    /**
     * Filled from the builder's currentSyncTimestamp.
     */
    private final String lastSyncTimestamp;
    private final String entityType;
    private final boolean createView;
    /**
     * Cache of load URIs. An empty list means "not computed yet", so an empty result is computed
     * again on the next call.
     */
    private List<String> sourceURIs = new ArrayList<>();

    @Override
    public String toString() {
        return "BQJobConfig{" +
                "parallelism=" + parallelism +
                ", sourceTableURI='" + sourceTableURI + '\'' +
                ", syncInfo=" + syncInfo +
                ", cleanupAfterJob=" + cleanupAfterJob +
                ", BQTableConfig=" + bqTableConfig +
                ", hiveTableConfig=" + hiveTableConfig +
                ", errorRecordThreshold=" + errorRecordThreshold +
                ", conf=" + conf +
                ", lastSyncTimestamp='" + lastSyncTimestamp + '\'' +
                ", entityType='" + entityType + '\'' +
                ", createView=" + createView +
                ", sourceURIs=" + sourceURIs +
                '}';
    }

    /**
     * No value is checked here; nulls are stored as given.
     */
    public BQJobConfig(int parallelism,
                       String sourceTableURI,
                       SyncInfo syncInfo,
                       boolean cleanupAfterJob,
                       BQTableConfig bqTableConfig,
                       HiveTableConfig hiveTableConfig,
                       int errorRecordThreshold,
                       Configuration conf,
                       String lastSyncTimestamp,
                       String entityType,
                       boolean createView) {
        this.parallelism = parallelism;
        this.sourceTableURI = sourceTableURI;
        this.syncInfo = syncInfo;
        this.cleanupAfterJob = cleanupAfterJob;
        this.bqTableConfig = bqTableConfig;
        this.hiveTableConfig = hiveTableConfig;
        this.errorRecordThreshold = errorRecordThreshold;
        this.conf = conf;
        this.lastSyncTimestamp = lastSyncTimestamp;
        this.entityType = entityType;
        this.createView = createView;
    }

    public int getParallelism() {
        return parallelism;
    }

    /**
     * Appends to the cached field and returns the same list object, so callers share it. A
     * non-empty list given to setSourceURIs is returned unchanged.
     */
    public List<String> getSourceURIs() {
        // computed lazily from the staging path unless set explicitly
        if(CollectionUtils.isEmpty(this.sourceURIs)) {
            // Needs bqTableConfig to be non-null; its Boolean flag is unboxed here.
            if(bqTableConfig.isPartitioned()) {
                try {
                    // partition wise sync
                    Path sourcePath = new Path(sourceTableURI);
                    FileSystem fs = sourcePath.getFileSystem(this.conf);
                    FileStatus[] fileStatuses = fs.listStatus(new Path(this.sourceTableURI));
                    for (FileStatus fileStatus : fileStatuses) {
                        String sourceURI = fileStatus.getPath().getName();
                        sourceURIs.add(this.sourceTableURI + "/" + sourceURI + "/*");
                    }
                } catch (IOException e) {
                    // IOException is wrapped so that callers see an unchecked failure, because the
                    // method declares no checked exceptions.
                    throw new BigQueryLoadJobException("Failed to get Source URIs to load to BigQuery", e);
                }
            } else {
                sourceURIs.add(this.sourceTableURI + "/*");
            }
        }

        return sourceURIs;
    }

    public SyncInfo getSyncInfo() {
        return syncInfo;
    }

    public int getErrorRecordThreshold() {
        return errorRecordThreshold;
    }

    public String getTempStagingPath() {
        return sourceTableURI;
    }

    public Configuration getHadoopConf() {
        return conf;
    }

    public boolean getCleanupAfterJob() {
        return cleanupAfterJob;
    }

    public BQTableConfig getBQTableConfig() {
        return bqTableConfig;
    }

    public HiveTableConfig getHiveTableConfig() {
        return hiveTableConfig;
    }

    public boolean createView() {
        return createView;
    }

    @VisibleForTesting
    public void setSourceURIs(List<String> sourceURIs) {
        this.sourceURIs = sourceURIs;
    }

    /**
     * Takes the Hive config first and the BigQuery config second, the reverse of the Builder
     * constructor's order, and swaps them when it passes them on.
     */
    public static Builder newBuilder(HiveTableConfig hiveTableConfig, BQTableConfig bqTableConfig) {
        return new Builder(bqTableConfig, hiveTableConfig);
    }

    public String getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    /**
     * Each field starts at the default the job gets when its setter is not called; sourceTableURI
     * and currentSyncTimestamp start as null.
     */
    public static class Builder {

        private int parallelism = 10;
        private String sourceTableURI;
        /**
         * Default sync is a full load that truncates the target.
         */
        private SyncInfo syncInfo = new SyncInfo(SyncInfo.SyncType.FULL, SyncInfo.SyncMode.TRUNCATE);
        private boolean cleanupAfterJob = true;
        private final BQTableConfig bqTableConfig;
        private final HiveTableConfig hiveTableConfig;
        /**
         * Default error threshold is 0.
         */
        private int errorRecordThreshold = 0;
        /**
         * A new Hadoop Configuration that loads the default resources found on the classpath.
         */
        private  Configuration conf = new Configuration();
        private String currentSyncTimestamp;
        private String entityType = "pipeline";
        private boolean createView = false;

        public Builder(BQTableConfig bqTableConfig, HiveTableConfig hiveTableConfig) {
            this.bqTableConfig = bqTableConfig;
            this.hiveTableConfig = hiveTableConfig;
        }

        public Builder withParallelism(int parallelism) {
            this.parallelism = parallelism;
            return this;
        }

        public Builder withSourceTableURI(String sourceTableURI) {
            this.sourceTableURI = sourceTableURI;
            return this;
        }

        public Builder withSyncInfo(SyncInfo syncInfo) {
            this.syncInfo = syncInfo;
            return this;
        }

        public Builder withCleanupAfterJob(boolean cleanupAfterJob) {
            this.cleanupAfterJob = cleanupAfterJob;
            return this;
        }

        public Builder withErrorRecordThreshold(int errorRecordThreshold) {
            this.errorRecordThreshold = errorRecordThreshold;
            return this;
        }

        public Builder withConf(Configuration conf) {
            this.conf = conf;
            return this;
        }
        public Builder withCurrentSyncTimestamp(String currentSyncTimestamp) {
            this.currentSyncTimestamp = currentSyncTimestamp;
            return this;
        }
        public Builder withEntityType(String entityType) {
            this.entityType = entityType;
            return this;
        }

        public Builder withCreateView(boolean createView) {
            this.createView = createView;
            return this;
        }
        /**
         * Each call builds a new config from the builder's current values, so the builder can be
         * reused. sourceTableURI has no default, and getSourceURIs needs it.
         */
        public BQJobConfig createBigQueryJobConfiguration() {
            return new BQJobConfig(parallelism,
                    sourceTableURI,
                    syncInfo,
                    cleanupAfterJob,
                    bqTableConfig,
                    hiveTableConfig,
                    errorRecordThreshold,
                    conf,
                    currentSyncTimestamp,
                    entityType,
                    createView);
        }
    }
}
