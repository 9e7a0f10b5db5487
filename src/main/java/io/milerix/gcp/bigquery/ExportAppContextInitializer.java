/*
 * Builds the clients a Hive-to-BigQuery export job needs from a map of job arguments and hands
 * them out through getters. initializeDependencies must run first. It fills the Mongo store, Hive
 * client, BigQuery client and artifact handler fields, and until then those getters return null.
 * getSyncManager reads the table's metadata record to choose a sync strategy by storage format.
 * The sync manager, config facade and helper getters build a new object on every call.
 */
package io.milerix.gcp.bigquery;

import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.metadata.manager.MetadataManager;
import milerix.tools.mongodb.store;

import io.milerix.gcp.bigquery.exception.BigQueryInvalidInputException;
import io.milerix.gcp.bigquery.execution.hive.BQHelper;
import io.milerix.gcp.bigquery.export.BQTextHiveSyncManager;
import io.milerix.gcp.bigquery.export.IWConfigFacade;
import io.milerix.gcp.bigquery.export.MongoSyncManager;
import io.milerix.gcp.bigquery.export.SyncManager;
import io.milerix.gcp.bigquery.model.BQJobConfig;
import io.milerix.gcp.bigquery.model.HiveColInfo;
import io.milerix.gcp.hive.HiveClient;
import io.milerix.gcp.hive.HiveViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportAppContextInitializer {
    /**
     * Keys are BQJobConfig constants. Values are cast to String or HiveColInfo where they are
     * read, so a value of another type fails with ClassCastException.
     */
    private final Map<String, Object> jobArgMap;
    private final Configuration conf;

    private store mongoClient;
    private BQArtifactHandler bqArtifactHandler;
    private HiveClient hiveClient;
    private static final Logger log = LoggerFactory.getLogger(ExportAppContextInitializer.class);
    private HiveMetaStoreClient metastoreClient;
    private BigQuery bigQueryClient;

    public ExportAppContextInitializer(Map<String, Object> jobArgMap, Configuration conf) {
        this.jobArgMap = jobArgMap;
        this.conf = conf;
    }

    public void initializeDependencies() {

        mongoClient = new store("");//TODO : get MongoDB URI if needed
        metastoreClient = null;
        hiveClient = createHiveClient(metastoreClient);
        // The BigQuery client is built before the artifact handler because the handler keeps the
        // reference passed to it.
        bigQueryClient = createBigQueryClient();
        bqArtifactHandler = new BQArtifactHandler(bigQueryClient);
    }

    private BigQuery createBigQueryClient() {
        // Credentials are taken from the key file only when a path is given
        String credentialFilePath = (String) jobArgMap.get(BQJobConfig.SERVICE_ACCOUNT_JSON_KEY_FILE_PATH);
        BigQueryOptions.Builder bqOptionBuilder = BigQueryOptions.newBuilder();
        // A blank or missing path skips setCredentials and leaves credential lookup to the library
        // defaults. An unreadable or malformed file is rethrown as BigQueryInvalidInputException
        // with the path in the message.
        if (StringUtils.isNotBlank(credentialFilePath)) {
            try (FileInputStream credInputStream = FileUtils.openInputStream(new File(credentialFilePath))) {
                bqOptionBuilder.setCredentials(ServiceAccountCredentials.fromStream(credInputStream));
            } catch (IOException e) {
                throw new BigQueryInvalidInputException("Could not obtain credential from specified credential file: "
                        + credentialFilePath, e);
            }
        }
        String projectId = (String) jobArgMap.get(BQJobConfig.BQ_PROJECT_ID);
        return bqOptionBuilder
                .setProjectId(projectId)
                .build()
                .getService();
    }

    @SuppressWarnings("Duplicates")
    private HiveClient createHiveClient(HiveMetaStoreClient metaStoreClient) {
        String hiveSchemaName = (String) jobArgMap.get(BQJobConfig.HIVE_SCHEMA_NAME);
        String hiveTableName = (String) jobArgMap.get(BQJobConfig.HIVE_TABLE_NAME);
        String entityType = (String) jobArgMap.get(BQJobConfig.ENTITY_TYPE);

        return new HiveClient(hiveSchemaName, hiveTableName, metastoreClient, entityType);
    }

    @SuppressWarnings("Duplicates")
    private HiveViewClient createHiveViewClient(String tableBasePath) {
        String hiveSchemaName = (String) jobArgMap.get(BQJobConfig.HIVE_SCHEMA_NAME);
        String hiveTableName = (String) jobArgMap.get(BQJobConfig.HIVE_TABLE_NAME);
        HiveColInfo partitionColInfo = (HiveColInfo) jobArgMap.get(BQJobConfig.PARTITION_COL_INFO);
        String partitionColName;
        if (partitionColInfo == null) {
            // Fall back to the default hidden partition column
            partitionColName = IWConfigFacade.DEFAULT_TIMESTAMP_COLUMN;
        } else {
            // Hive keeps column names in lowercase, so "EventTime" becomes "eventtime".
            partitionColName = StringUtils.lowerCase(partitionColInfo.getColName());
        }

        return new HiveViewClient(hiveSchemaName, hiveTableName, metastoreClient, partitionColName, tableBasePath);
    }

    public store getMongoClient() {
        return mongoClient;
    }

    public BQArtifactHandler getBQArtifactHandler() {
        return this.bqArtifactHandler;
    }

    public HiveClient getHiveClient() {
        return hiveClient;
    }

    public SyncManager getSyncManager() {
        String tableId =  (String) jobArgMap.get(BQJobConfig.HIVE_TABLE_MONGO_ID);

        // The job argument is the id of a record in the "tables" collection. A missing record, or
        // one without a configuration object, leads to a NullPointerException below.
        BasicDBObject tableObject = MetadataManager.findById(tableId, "tables");

        DBObject configuration = (DBObject) tableObject.get("configuration");
        // The format is compared ignoring case. Any other value, including a missing one, falls
        // through to the Mongo-based manager.
        if(BQJobConfig.TEXT_STORAGE_TYPE.equalsIgnoreCase((String) configuration.get("storage_format")))
        {
            // Appends "/csv/" to the record's hdfs_path, so "/data/orders" gives
            // "/data/orders/csv/". The same path goes to both the view client and the manager.
            String baseTablePath = (String) tableObject.get("hdfs_path") + "/csv/";
            log.info("BaseTablePath " + baseTablePath);
            return new BQTextHiveSyncManager(tableId, mongoClient, createHiveViewClient(baseTablePath), baseTablePath);
        }
        else
        {
            // Uses the Hive client built in initializeDependencies, which is null if that method
            // has not run.
            return new MongoSyncManager(tableId, mongoClient, hiveClient);
        }
    }

    public IWConfigFacade getIWConfigFacade() {
        return new IWConfigFacade();
    }

    public BigQuery getBQClient() {
        return bigQueryClient;
    }

    public BQHelper getBQHelper(BQJobConfig bqJobConfig) {
        // Each call wraps the shared BigQuery client in a new helper for the given job config.
        return new BQHelper(bqJobConfig, getBQClient());
    }
}
