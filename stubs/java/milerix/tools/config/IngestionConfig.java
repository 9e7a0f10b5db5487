/*
 * Stand-in for the platform's table-level settings reader (maker's helper library): reads
 * params.tables[_id = tableId].entity_configs[{key, value}] of a job document.
 */
package milerix.tools.config;

import com.mongodb.DBObject;

import java.util.List;

public class IngestionConfig {

    public static String[] getStringArrayFromTable(DBObject job, String tableId, String key, String[] defaults) {
        String value = getFromTable(job, tableId, key);
        return value == null ? defaults : value.split(",");
    }

    public static boolean getBooleanFromTable(DBObject job, String tableId, String key, boolean defaultValue) {
        String value = getFromTable(job, tableId, key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    private static String getFromTable(DBObject job, String tableId, String key) {
        DBObject params = job == null ? null : (DBObject) job.get("params");
        List<?> tables = params == null ? null : (List<?>) params.get("tables");
        if (tables == null) {
            return null;
        }
        for (Object table : tables) {
            DBObject tableObject = (DBObject) table;
            if (String.valueOf(tableObject.get("_id")).equals(tableId)) {
                List<?> entityConfigs = (List<?>) tableObject.get("entity_configs");
                for (Object entityConfig : entityConfigs == null ? List.of() : entityConfigs) {
                    DBObject config = (DBObject) entityConfig;
                    if (key.equals(config.get("key")) && config.get("value") != null) {
                        return config.get("value").toString();
                    }
                }
            }
        }
        return null;
    }
}
