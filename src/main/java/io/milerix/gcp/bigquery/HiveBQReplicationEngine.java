/*
 * Builds the source and target settings for copying a Hive table into BigQuery, then hands them to
 * a replication job. The constructor takes its collaborators from an ExportAppContextInitializer.
 * It reads the Hive schema and partition details from the table's metadata record or the Hive
 * client, converts that schema to a BigQuery schema, and assembles a BQJobConfig that the
 * HiveBQReplicationJob is built around. The order is fixed: the Hive config comes before the
 * BigQuery config, which comes before the BQHelper. replicate() then checks the job arguments and
 * runs the job.
 */
package io.milerix.gcp.bigquery;

import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.Schema;
import com.google.common.annotations.VisibleForTesting;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.metadata.manager.MetadataManager;

import io.milerix.gcp.bigquery.exception.BigQueryExportException;
import io.milerix.gcp.bigquery.execution.hive.BQHelper;
import io.milerix.gcp.bigquery.execution.hive.BQJobContext;
import io.milerix.gcp.bigquery.execution.hive.HiveBQReplicationJob;
import io.milerix.gcp.bigquery.export.IWConfigFacade;
import io.milerix.gcp.bigquery.export.SyncManager;
import io.milerix.gcp.bigquery.metadata.HCatToBigQuerySchemaConverter;
import io.milerix.gcp.bigquery.metadata.SchemaConverter;
import io.milerix.gcp.bigquery.metadata.SchemaTransformer;
import io.milerix.gcp.bigquery.metadata.SchemaUtil;
import io.milerix.gcp.bigquery.model.BQJobConfig;
import io.milerix.gcp.bigquery.model.BQTableConfig;
import io.milerix.gcp.bigquery.model.BQTransform;
import io.milerix.gcp.bigquery.model.HiveColInfo;
import io.milerix.gcp.bigquery.model.HiveTableConfig;
import io.milerix.gcp.bigquery.model.SyncInfo;
import io.milerix.gcp.hive.HiveClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.hadoop.conf.Configuration;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * External Entry point for the replication job.
 * Fetches all required configurations and dependencies
 * Triggers {@link HiveBQReplicationJob}
 */
public class HiveBQReplicationEngine {

    private static final Logger log = LoggerFactory.getLogger(HiveBQReplicationEngine.class);

    /**
     * Fixed path segment placed between the root staging path and the table id when the per-run
     * staging directory is built.
     */
    public static final String IW_BQ_LOAD_STAGING_PATH_PREFIX = "/milerix/iw_bq_load/";
    /**
     * Job argument key whose value, when present, is used as the tracking id. Otherwise a random
     * UUID is used, so each instance holds a single id.
     */
    public static final String IW_BQ_LOAD_JOB_ID_KEY = "iw.bq.load.jobId";

    //Collaborators
    private BQHelper bqHelper;
    private BQArtifactHandler bqArtifactHandler;
    private HiveClient hiveClient;
    //Dependencies
    private Map<String, Object> jobArgMap;
    private Configuration conf;
    //Entities
    private HiveTableConfig hiveTableConfig;
    /**
     * Built last during initialization. It embeds hiveTableConfig and is passed to both the
     * BQHelper and the replication job.
     */
    private BQJobConfig bqJobConf;
    private SyncManager syncManager;
    //Fields
    private String endTimestamp;
    /**
     * Fixed at construction. It keys the staging path and the per-table IWConfigFacade lookups, so
     * one run's staging directory and settings stay consistent.
     */
    private String uniqueTrackingId;
    //Wrappers
    private IWConfigFacade iwConfigFacade;
    /**
     * Created in the public constructor from the shared context, or injected by the test
     * constructor. replicate() delegates to it.
     */
    private HiveBQReplicationJob hiveBQReplicationJob;

    public HiveBQReplicationEngine(Map<String, Object> jobArgMap, Configuration conf) {
        log.info("Got jobArgMap: " + jobArgMap);
        this.jobArgMap = jobArgMap;
        this.conf = conf;
        // getOrDefault evaluates its default eagerly, so a UUID is generated even when the
        // argument is supplied. A value under the key that is not a String fails the cast.
        this.uniqueTrackingId = (String) jobArgMap.getOrDefault(IW_BQ_LOAD_JOB_ID_KEY, UUID.randomUUID().toString());
        // The initializer supplies the collaborators. The job context built below bundles them, so
        // the job uses the same Hive client, helper, artifact handler and sync manager as this
        // engine.
        final ExportAppContextInitializer contextInitializer = new ExportAppContextInitializer(jobArgMap, conf);
        initializeDependencies(contextInitializer);
        final BQJobContext jobContext = new BQJobContext(this.hiveClient, this.bqHelper, this.bqArtifactHandler, this.syncManager);
        this.hiveBQReplicationJob = new HiveBQReplicationJob(this.bqJobConf, jobContext);
    }

    /**
     * Collaborators are copied first because the Hive config step reads hiveClient, syncManager
     * and iwConfigFacade.
     */
    private void initializeDependencies(final ExportAppContextInitializer contextInitializer) {
        contextInitializer.initializeDependencies();
        //Assign fields from contextInitializer
        this.hiveClient = contextInitializer.getHiveClient();
        this.bqArtifactHandler = contextInitializer.getBQArtifactHandler();
        this.syncManager = contextInitializer.getSyncManager();
        this.iwConfigFacade = contextInitializer.getIWConfigFacade();
        //Initialize and assign from job arguments
        this.initializeHiveSourceConfig();
        this.initializeBQTargetConfig();
        // Fetched last because the helper is obtained from the finished job configuration.
        this.bqHelper = contextInitializer.getBQHelper(this.bqJobConf);
    }

    /**
     * Runs the same initialization but takes a prebuilt job instead of creating a BQJobContext, so
     * that job is not built from the collaborators assigned here.
     */
    @VisibleForTesting
    HiveBQReplicationEngine(Map<String, Object> jobArgMap,
                           Configuration conf,
                           ExportAppContextInitializer contextInitializer,
                           HiveBQReplicationJob hiveBQReplicationJob) {
        this.jobArgMap = jobArgMap;
        this.conf = conf;
        this.uniqueTrackingId = (String) jobArgMap.getOrDefault(IW_BQ_LOAD_JOB_ID_KEY, UUID.randomUUID().toString());
        this.initializeDependencies(contextInitializer);
        this.hiveBQReplicationJob = hiveBQReplicationJob;
    }

    /**
     * The helper checks the argument map before the job is executed.
     */
    public void replicate() {
        this.bqHelper.validateExportConfigArgs(jobArgMap);
        this.hiveBQReplicationJob.execute();
    }

    @VisibleForTesting
    BQJobConfig getBqJobConf() {
        return bqJobConf;
    }

    /**initializes hive Table Info**/
    private void initializeHiveSourceConfig() {
        // Loads the table's metadata record by id from the tables collection. It then chooses the
        // schema source by storage format: text tables derive the HCatSchema from the job
        // arguments and the record, and other formats ask the Hive client.
        final String hiveSchemaName = (String) jobArgMap.get(BQJobConfig.HIVE_SCHEMA_NAME);
        final String hiveTableName = (String) jobArgMap.get(BQJobConfig.HIVE_TABLE_NAME);
        final String mongoTableId = (String) jobArgMap.get(BQJobConfig.HIVE_TABLE_MONGO_ID);
        try {
            final BasicDBObject tableObject = MetadataManager.findById(mongoTableId, "tables");
            final DBObject configuration = (DBObject) tableObject.get("configuration");
            final HCatSchema hCatSchema;
            // Because equalsIgnoreCase is called on the constant, a missing storage_format falls
            // through to the Hive client branch.
            if(BQJobConfig.TEXT_STORAGE_TYPE.equalsIgnoreCase((String)configuration.get("storage_format"))) {
                hCatSchema = SchemaUtil.getHcatSchema(jobArgMap, tableObject);
            } else {
                hCatSchema = this.hiveClient.getHCatSchema(this.conf);
            }
            Validate.notNull(hCatSchema, "Got null schema for " + hiveSchemaName + "." + hiveTableName);
            log.info("Got Hive schema: " + hCatSchema.getSchemaAsTypeString());
            final Map<String, String> colToHiveTypeMap = SchemaUtil.getColNameToHiveTypeMapping(hCatSchema);
            // Without a partition column argument this yields an empty HiveColInfo. In that case
            // partitionSpecs stays an empty list and endTimestamp stays null.
            final HiveColInfo partitionColInfo = extractPartitionColInfo(colToHiveTypeMap);
            List<String> partitionSpecs = new ArrayList<>();
            if(partitionColInfo.isNotEmpty()) {
                final SyncInfo.SyncType syncType = SyncInfo.extractSyncInfo(jobArgMap).getSyncType();
                // The partitions to sync span from the last recorded sync timestamp to the current
                // maximum. The maximum is kept in endTimestamp so it can be recorded as the
                // current sync timestamp.
                final String startTimestamp = this.syncManager.getLastSyncTimestamp();
                this.endTimestamp = this.syncManager.getMaxTimestamp();
                partitionSpecs = this.syncManager.getPartitionsToSync(partitionColInfo.getColName(), syncType, startTimestamp, this.endTimestamp);
            }
            final List<HiveColInfo> colSelected = SchemaUtil.extractColSelected(jobArgMap, colToHiveTypeMap);
            // The staging location given here matches the BigQuery source URI set later, because
            // both are derived from the same tracking id and arguments.
            this.hiveTableConfig = HiveTableConfig.newBuilder(hiveSchemaName, hiveTableName)
                    .withPartitionColInfo(partitionSpecs)
                    .withColSelected(colSelected)
                    .withPartitionColSpec(partitionColInfo)
                    .withHCatSchema(hCatSchema)
                    .withTempTableLocation(this.getTempStagingLocationForLoad())
                    .withAuxJars(this.iwConfigFacade.getAuxJars(this.uniqueTrackingId, mongoTableId))
                    .withHiveConfVars(this.iwConfigFacade.getHiveConfVars(this.uniqueTrackingId, mongoTableId))
                    .withMongoTableId(mongoTableId)
                    .createHiveTableInfo();
            log.info("Got hiveTable Info: " + this.hiveTableConfig);
        } catch(Exception e) {
            throw new BigQueryExportException("Failed to get details for Hive table " + hiveSchemaName+"."+hiveTableName, e);
        }
    }

    /**
     * Rebuilds the configured partition column with a lowercased name and the type found for that
     * name in the schema mapping. A name missing from the mapping gets a null type, and the
     * default timestamp column is forced to type string. Example: argument column "Dt" with
     * mapping dt -> date gives HiveColInfo("dt", "date").
     */
    private HiveColInfo extractPartitionColInfo(Map<String, String> mapping) {
        HiveColInfo partitionColInfo = (HiveColInfo) jobArgMap.get(BQJobConfig.PARTITION_COL_INFO);
        if(partitionColInfo == null) {
            // An empty name and type stand for no partition column.
            return new HiveColInfo("", "");
        }
        final String partitionColName = StringUtils.lowerCase(partitionColInfo.getColName());
        partitionColInfo = new HiveColInfo(partitionColName, mapping.get(partitionColName));
        if(IWConfigFacade.DEFAULT_TIMESTAMP_COLUMN.equalsIgnoreCase(partitionColName)) {
            partitionColInfo = new HiveColInfo(partitionColName, "string");
        }
        return partitionColInfo;
    }

    /**
     * Builds the BigQuery table and job settings from the job arguments, facade settings and the
     * already built hiveTableConfig.
     */
    private void initializeBQTargetConfig() {
        final int parallelism = this.iwConfigFacade.getBQPartitionLoadParallelism();
        final String tempStagingLocationForLoad = this.getTempStagingLocationForLoad();
        SyncInfo syncInfo = SyncInfo.extractSyncInfo(jobArgMap);
        if(!this.hiveTableConfig.hasPartitions()) {
            //forcing a FULL sync type when there are no partitions
            syncInfo = new SyncInfo(SyncInfo.SyncType.FULL, syncInfo.getSyncMode());
        }
        final String projectId = (String) this.jobArgMap.get(BQJobConfig.BQ_PROJECT_ID);
        final String datasetId = (String) this.jobArgMap.get(BQJobConfig.BQ_DATASET_NAME);
        final String tableId = (String) this.jobArgMap.get(BQJobConfig.BQ_TABLE_NAME);
        // Defaults to "pipeline" when the argument is absent.
        final String entityType = (String) this.jobArgMap.getOrDefault(BQJobConfig.ENTITY_TYPE, "pipeline");
        final String mongoTableId = (String) this.jobArgMap.get(BQJobConfig.HIVE_TABLE_MONGO_ID);
        final Schema bqTableSchema = getBQTableSchema(this.hiveTableConfig.getHCatSchema(), mongoTableId, entityType);
        final String bqDatasetLocation = (String) this.jobArgMap.get(BQJobConfig.BQ_DATASET_LOCATION);
        // The disposition name must match a WriteDisposition constant exactly, otherwise valueOf
        // throws IllegalArgumentException. When the argument is absent it defaults to
        // WRITE_TRUNCATE. This sits outside any try block, so the exception leaves the constructor
        // unwrapped.
        final JobInfo.WriteDisposition writeDisposition =
                JobInfo.WriteDisposition.valueOf((String)this.jobArgMap.getOrDefault(BQJobConfig.BQ_WRITE_DISPOSITION, JobInfo.WriteDisposition.WRITE_TRUNCATE.toString()));
        // Defaults to zero allowed error records. A value stored as a String instead of an Integer
        // fails the cast.
        final Integer errorRecordThreshold = (Integer)this.jobArgMap.getOrDefault(BQJobConfig.BQ_LOAD_ERROR_THRESHOLD, 0);
        // Uses the same hasPartitions test that forces a FULL sync above, so a non-partitioned
        // table always gets a FULL sync.
        final Boolean isPartitioned = this.hiveTableConfig.hasPartitions();
        final BQTableConfig bqTableConfig = BQTableConfig.newBuilder(projectId, datasetId)
                .withBqTableSchema(bqTableSchema)
                .withBqDatasetLocation(bqDatasetLocation)
                .withTableName(tableId)
                .setPartitioned(isPartitioned)
                .setWriteDisposition(writeDisposition)
                .createBigQueryParam();
        this.bqJobConf = BQJobConfig.newBuilder(this.hiveTableConfig, bqTableConfig)
                .withParallelism(parallelism)
                .withSourceTableURI(tempStagingLocationForLoad)
                .withSyncInfo(syncInfo)
                .withCleanupAfterJob(this.iwConfigFacade.cleanupAfterJob(this.uniqueTrackingId, mongoTableId))
                .withErrorRecordThreshold(errorRecordThreshold)
                .withConf(conf)
                .withCurrentSyncTimestamp(this.endTimestamp)
                .withEntityType(entityType)
                .withCreateView(shouldCreateView())
                .createBigQueryJobConfiguration();
        log.info("BigQuery Job Configuration Details: " + this.bqJobConf);
    }


    /**
     * Returns true only when the facade enables views, the table is partitioned, and the partition
     * column is absent from the selected columns, matched case-insensitively. Example: partition
     * column dt with selected columns id and name gives true, while adding DT to the selection
     * gives false.
     */
    private boolean shouldCreateView() {
        if(this.iwConfigFacade.createView() && this.hiveTableConfig.hasPartitions()) {
            final String partitionColName = this.hiveTableConfig.getPartitionColName();
            final List<HiveColInfo> partitionColSelected =
                    this.hiveTableConfig.getColSelected()
                            .stream()
                            .filter(hiveColInfo -> partitionColName.equalsIgnoreCase(hiveColInfo.getColName()))
                            .collect(Collectors.toList());
            if(CollectionUtils.isEmpty(partitionColSelected)) {
                //no need to create a view if partition column is part of output schema
                return true;
            }
        }
        return false;
    }

    private String getTempStagingLocationForLoad() {
        final String rootStagingPath = (String) this.jobArgMap.get(BQJobConfig.BQ_LOAD_STAGING_PATH);
        final String mongoTableId = (String) this.jobArgMap.get(BQJobConfig.HIVE_TABLE_MONGO_ID);
        // Validate.notNull throws NullPointerException when the root staging path or the tracking
        // id is null. A null table id is not checked and appears as "null" in the path.
        Validate.notNull(rootStagingPath);
        Validate.notNull(this.uniqueTrackingId);
        // Trailing slashes are stripped from the root, since the prefix starts with one. For
        // example, root "/tmp/stage/", table id "t1" and tracking id "abc" give
        // "/tmp/stage/milerix/iw_bq_load/t1/abc". Repeated calls return the same path because
        // the tracking id is fixed per instance.
        return StringUtils.stripEnd(rootStagingPath, "/") + IW_BQ_LOAD_STAGING_PATH_PREFIX + mongoTableId + "/" +this.uniqueTrackingId;
    }

    /**
     * Converts the Hive schema using a transform map over the selected columns, this table's
     * merged column type overrides, the allowed BigQuery standard SQL types and the facade's
     * legacy decimal switch.
     */
    private Schema getBQTableSchema(HCatSchema hCatSchema, final String mongoTableId, final String entityType) {
        final Map<String, BQTransform> transformMapping = prepareTransformMapping(mongoTableId);
        final SchemaTransformer transformer = new SchemaTransformer(transformMapping);
        final Map<String, String> colTypeOverrideMap = iwConfigFacade.fetchMergedOverrides(this.uniqueTrackingId, BQJobConfig.BQ_COL_OVERRIDES,
                mongoTableId);
        final Set<String> bqStandardSQLTypes = iwConfigFacade.getBQTypes();
        final Boolean legacyDecimalHandling = iwConfigFacade.legacyDecimalHandling();
        SchemaConverter<HCatSchema, Schema> schemaConverter = new HCatToBigQuerySchemaConverter(transformer, colTypeOverrideMap,
                bqStandardSQLTypes, legacyDecimalHandling);
        return schemaConverter.convert(hCatSchema);
    }

    /**
     * Maps each selected column's lowercased name to a BQTransform created from that name.
     * Collectors.toMap throws IllegalStateException if two selected columns lowercase to the same
     * key, such as Id and ID.
     */
    private Map<String, BQTransform> prepareTransformMapping(final String tableId) {
        final List<HiveColInfo> colsSelected = this.hiveTableConfig.getColSelected();
        return colsSelected
                .stream()
                .map(colInfo -> StringUtils.lowerCase(colInfo.getColName()))
                .collect(Collectors.toMap(colName -> colName, BQTransform::new));
    }
}
