/*
 * Reads BigQuery export settings from two places: the global IWConf configuration and the job
 * document that MetadataManager loads from the "jobs" collection, with per-table values looked up
 * by table id through IngestionConfig. Most methods are independent one-shot lookups that build a
 * new list, set or map on each call and keep no state of their own. fetchMergedOverrides is the
 * layered path: it loads the job, finds the table inside params.tables, then passes admin, source
 * and (for source-type jobs) table values through overrideValuesToMap into one map, so each later
 * layer overwrites keys set by earlier ones.
 */
package io.milerix.gcp.bigquery.export;

import com.google.common.collect.Sets;
import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import milerix.tools.config.IWConf;
import milerix.tools.config.IngestionConfig;
import milerix.tools.metadata.manager.MetadataManager;

import io.milerix.gcp.bigquery.metadata.BigQueryDataTypes;
import io.milerix.gcp.bigquery.model.BQJobConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for reading job specific
 * configuration.
 */
public class IWConfigFacade {

    /**
     * Each entry is a bare key=value pair that the two getters below turn into a Hive "set
     * key=value" statement; it is also the fallback for the table-level Hive conf override.
     */
    public  static String[] DEFAULT_HIVE_CONF_VARS  = new String[]{
            "fs.gs.path.encoding=uri-path",
            "hive.exec.dynamic.partition.mode=nonstrict"
    };
    public static final String BQ_COL_NAME_OVERRIDE_KEY = "bq_col_name_override";
    /**
     * Used with String.split, so it is read as a regex, but it holds no metacharacters and matches
     * literally: "col_1:-:a_col" splits into col_1 and a_col.
     */
    public static final String SPLIT_REGEX = ":-:";
    public static final String DEFAULT_TIMESTAMP_COLUMN = "ziw_ingested_timestamp";

    private static final Logger log = LoggerFactory.getLogger(IWConfigFacade.class);

    public boolean legacyDecimalHandling(){
        return IWConf.getConfig().getBoolean("bq_decimal_legacy", false);
    }

    public static boolean isConservativeSyncEnabled(){
        return IWConf.getConfig().getBoolean("bq_sync_conservative", false);
    }

    /**
     * Partition loader job parallelism.
     */
    public int getBQPartitionLoadParallelism(){
        // Defaults to 10 when the key is absent from the global config.
        return IWConf.getConfig().getInt(BQJobConfig.IW_BQ_PARTITION_PARALLELISM, 10);
    }

    /**
     * Hive aux jars configured for the table.
     */
    public List<String> getAuxJars(String jobId, final String tableId){
        DBObject jobObject = MetadataManager.findById(jobId, "jobs");
        // These two jar paths are the fallback passed in case the table has no HIVE_AUX_JARS
        // value.
        String[] auxJarArray = IngestionConfig.getStringArrayFromTable(jobObject, tableId, BQJobConfig.HIVE_AUX_JARS, new String[]{
                "/usr/lib/hive-hcatalog/share/hcatalog/hive-hcatalog-core.jar",
                "/usr/lib/hadoop/lib/gcs-connector-latest-hadoop2.jar"
        });
        return Arrays.asList(auxJarArray);
    }

    public List<String> getHiveConfVars(String jobId, final String tableId){
        DBObject jobObject = MetadataManager.findById(jobId, "jobs");
        String[] hiveConfVars = IngestionConfig.getStringArrayFromTable(jobObject, tableId, BQJobConfig.HIVE_CONF_OVERRIDES, DEFAULT_HIVE_CONF_VARS);
        // Each entry gains a "set " prefix, so hive.exec.dynamic.partition.mode=nonstrict becomes
        // "set hive.exec.dynamic.partition.mode=nonstrict".
        return Arrays.stream(hiveConfVars)
                .map(configVar -> "set "+configVar)
                .collect(Collectors.toList());
    }

    /**
     * Does the same transformation as getHiveConfVars but needs no job lookup and always works on
     * the built-in defaults.
     */
    public static List<String> getDefaultHiveConfStmts(){
        return Arrays.stream(DEFAULT_HIVE_CONF_VARS)
                .map(configVar -> "set "+configVar)
                .collect(Collectors.toList());
    }

    public Boolean createView() {
        return IWConf.getConfig().getBoolean(BQJobConfig.BQ_VW_CREATE, false);
    }

    /**
     * Override using iw configuration.
     * For eg DECIMAL:STRING
     */
    public static Map<String, String> getHiveToBQMapping(){
        // A new map is built on each call, so callers can change the result freely; the keys are
        // upper-case Hive type names.
        Map<String, String> hiveBQMapping  = new HashMap<>();
        hiveBQMapping.put("BOOLEAN",BigQueryDataTypes.BOOLEAN.name());
        hiveBQMapping.put("BYTE",BigQueryDataTypes.INTEGER.name());
        hiveBQMapping.put("SHORT",BigQueryDataTypes.INTEGER.name());
        hiveBQMapping.put("INT",BigQueryDataTypes.INTEGER.name());
        hiveBQMapping.put("LONG",BigQueryDataTypes.INTEGER.name());
        hiveBQMapping.put("FLOAT",BigQueryDataTypes.FLOAT.name());
        hiveBQMapping.put("DOUBLE",BigQueryDataTypes.FLOAT.name());
        hiveBQMapping.put("STRING",BigQueryDataTypes.STRING.name());
        hiveBQMapping.put("CHAR",BigQueryDataTypes.STRING.name());
        hiveBQMapping.put("VARCHAR",BigQueryDataTypes.STRING.name());
        hiveBQMapping.put("DATE",BigQueryDataTypes.DATE.name());
        hiveBQMapping.put("TIMESTAMP",BigQueryDataTypes.TIMESTAMP.name());
        hiveBQMapping.put("DECIMAL",BigQueryDataTypes.NUMERIC.name());
        // Entries from hive_bq_mapping are applied after the built-ins and replace them by key.
        // Because the fallback is DECIMAL:STRING, DECIMAL maps to STRING rather than NUMERIC
        // unless this key is configured.
        String[] hiveBQMappingArray = IWConf.getConfig().getArray("hive_bq_mapping",
                new String[]{"DECIMAL:STRING"});
        Arrays.stream(hiveBQMappingArray).forEach(mapping -> {
            // Only the whole entry is trimmed, and it is split on a single colon. An entry without
            // a colon makes split[1] throw ArrayIndexOutOfBoundsException. Key case is kept as
            // written, so a lower-case key adds a new entry instead of replacing a built-in.
            String[] split = StringUtils.trim(mapping).split(":");
            hiveBQMapping.put(split[0], split[1]);
        });
        return hiveBQMapping;
    }

    public boolean cleanupAfterJob(String jobId, String tableId){
        DBObject jobObject = MetadataManager.findById(jobId, "jobs");
        // A table-level debug-retain flag takes precedence over the global setting: when it is
        // true the method returns false without reading BQ_TEMP_CLEANUP, which otherwise defaults
        // to true.
        if(IngestionConfig.getBooleanFromTable(jobObject, tableId, BQJobConfig.BQ_DEBUG_RETAIN, false)){
            return false;
        }
        return IWConf.getConfig().getBoolean(BQJobConfig.BQ_TEMP_CLEANUP, true);
    }

    public Set<String> getBQTypes(){
        String[] defaultBigQueryTypes = Arrays.stream(BigQueryDataTypes.values())
                .map(BigQueryDataTypes::name).toArray(String[]::new);
        // A configured list replaces the enum-derived defaults entirely rather than adding to
        // them.
        String[] bq_types_overrides = IWConf.getConfig().getArray("bq_types_override", defaultBigQueryTypes);
        return Sets.newHashSet(bq_types_overrides);
    }

    /**
     * Gets column name to override name mapping.
     * A col name e.g col_1 can be mapped to a_col by
     * setting bq_col_name_override=col_1:-:a_col.
     */
    public static   Map<String, String> fetchColNameOverrides(String jobId, String tableId){
        DBObject jobObject = MetadataManager.findById(jobId, "jobs");
        Map<String, String> colNameOverrideMapping  = new HashMap<>();
        // The blank one-element fallback is skipped by the isNotBlank check below, so a table with
        // no overrides yields an empty map.
        String[] colNameOverridesString = IngestionConfig.getStringArrayFromTable(jobObject, tableId,
                BQ_COL_NAME_OVERRIDE_KEY, new String[]{""});
        Arrays.stream(colNameOverridesString).forEach(colNameMappingStr ->{
            if(StringUtils.isNotBlank(colNameMappingStr)) {
                // An entry without the :-: separator leaves split with one element, and split[1]
                // then throws. A repeated column name keeps the last mapping. Unlike in
                // overrideValuesToMap, the two halves are not trimmed individually.
                String[] split = colNameMappingStr.trim().split(SPLIT_REGEX);
                String colName = split[0];
                String colOverrideName = split[1];
                colNameOverrideMapping.put(colName, colOverrideName);
            }
        });
        return colNameOverrideMapping;
    }


    /**
     * Parses the entity config.
     * Only String values are supported. Values are split by comma.
     */
    public static  String[]  extractConfigFromEntityConfig(DBObject dbObject, String key, String[] defaultConfigs){

        String value = null;
        // Expects entity_configs to be a list of documents, each holding String key and value
        // fields.
        BasicDBList entityConfigList = (BasicDBList) dbObject.get("entity_configs");
        if(Objects.isNull(entityConfigList) || entityConfigList.isEmpty()){
            return defaultConfigs;
        }
        for(Object entityConfig: entityConfigList){
            DBObject entityConfObj = (DBObject) entityConfig;
            // Only the first entry with a matching key is used, and any later duplicates are
            // ignored.
            if(StringUtils.equals((String) entityConfObj.get("key"), key)){
                value = (String) entityConfObj.get("value");
                break;
            }
        }
        // The comma split does no trimming: "a:-:INT, b:-:STRING" gives "a:-:INT" and "
        // b:-:STRING", and overrideValuesToMap trims the halves later.
        return value == null? defaultConfigs: value.split(",");
    }


    public static DBObject extractTableObjectFromJob(DBObject paramObject, String tableId){
        BasicDBList tableList = (BasicDBList) paramObject.get("tables");
        // Throws IllegalArgumentException when params has no tables field or the list is empty.
        Validate.isTrue(tableList != null && !tableList.isEmpty(), "Table list is null or empty");
        for(Object o : tableList) {
            DBObject tableObject = (DBObject) o;
            ObjectId currentTableId = (ObjectId) tableObject.get("_id");
            // Matches the given id against the hex string of each table's _id, and falls through
            // to null when no table matches.
            if (StringUtils.equals(tableId, currentTableId.toString())) {
                return tableObject;
            }
        }
        return null;
    }

    public DBObject getJobObject(String uniqueTrackingId){
        return  MetadataManager.findById(uniqueTrackingId, "jobs");
    }


    /**
     * Gets the overrides from job,which can be set at any level.
     * Returns the key-value
     * order of overrides: admin < source < table
     * If two levels are configured, the latter level takes the precedence.
     */
    public Map<String, String>  fetchMergedOverrides(String uniqueTrackingId, String confKey, String tableId){
        // With an empty fallback, a layer whose key is missing contributes nothing, because
        // overrideValuesToMap returns early on empty input.
        String[] defaultConfigs = new String[]{};
        Map<String, String> mergeOverridesMap = new HashMap<>();
        DBObject jobObject = getJobObject(uniqueTrackingId);
        Validate.notNull(jobObject, "Job object cannot be null");
        DBObject jobParams = (DBObject) jobObject.get("params");
        // The table is looked up before the entity type is checked, but its config is read only
        // for source-level jobs.
        DBObject tableObject = extractTableObjectFromJob(jobParams, tableId);
        String entityType = (String) jobObject.get("entityType");

        //Add the admin level values from the global configuration.
        String[] globalConfigs = IWConf.getConfig().getArray(confKey, defaultConfigs);
        overrideValuesToMap(mergeOverridesMap,globalConfigs, BQJobConfig.ENTITY_TYPES.ADMIN);

        //Add the values at source if present.
        String[] sourceConfigs = extractConfigFromEntityConfig(jobParams, confKey, defaultConfigs);
        // Source values come from entity_configs inside params and overwrite admin values that
        // share a key.
        overrideValuesToMap(mergeOverridesMap,sourceConfigs, BQJobConfig.ENTITY_TYPES.SOURCE);

        // Table values apply only when entityType equals "source" in any letter case. For example,
        // admin "c1:-:STRING" followed by table "c1:-:INT" leaves c1=INT; for other entity types
        // the map holds only the admin and params layers.
        if(entityType.equalsIgnoreCase("source")) {
            //Add the values at table too if present.
            String[] tableConfigs = extractConfigFromEntityConfig(tableObject, confKey, defaultConfigs);
            overrideValuesToMap(mergeOverridesMap, tableConfigs, BQJobConfig.ENTITY_TYPES.TABLE);
        }
        log.info("Got Column type override map: "+mergeOverridesMap);
        return mergeOverridesMap;
    }

    private void overrideValuesToMap(Map<String, String> colTypeOverrideMapping, String[] colOverrideValues,
                                     BQJobConfig.ENTITY_TYPES entity_type){
        // A null or empty array leaves the map unchanged.
        if(ArrayUtils.isEmpty(colOverrideValues)){
            return;
        }
        log.info("Merging Column type mapping of "+entity_type+" level Override values: "+Arrays.toString(colOverrideValues));
        for(String colTypeMappingStr: colOverrideValues){
            if(StringUtils.isNotBlank(colTypeMappingStr)) {
                String[] split = colTypeMappingStr.trim().split(IWConfigFacade.SPLIT_REGEX);
                String colName = split[0];
                String colType = split[1];
                // Both halves are trimmed and put overwrites, which gives later levels precedence:
                // admin "price:-:STRING" then table " price :-: NUMERIC" leaves price=NUMERIC.
                colTypeOverrideMapping.put(StringUtils.trim(colName), StringUtils.trim(colType));
            }
        }
    }
}
