/*
 * Selects which HCat columns are carried into the BigQuery schema, using a map from column name to
 * transform.
 */
package io.milerix.gcp.bigquery.metadata;

import io.milerix.gcp.bigquery.model.BQTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;

public class SchemaTransformer {

    private Map<String, BQTransform> transformMap;

    public SchemaTransformer(Map<String, BQTransform> transformMap) {
        this.transformMap = transformMap;
    }

    /**
     * Returns a new list that keeps the input order; an empty map, or a map with no matching
     * entries, gives an empty list.
     */
    List<HCatFieldSchema> filter(List<HCatFieldSchema> fieldSchemas) {
        List<HCatFieldSchema> filteredFieldSchemas = new ArrayList<>();
        for (HCatFieldSchema fieldSchema : fieldSchemas) {
            if (isColumnAllowed(fieldSchema)) {
                filteredFieldSchemas.add(fieldSchema);
            }
        }
        return filteredFieldSchemas;
    }

    private boolean isColumnAllowed(HCatFieldSchema fieldSchema) {
        // A column is kept only when a transform is stored under its exact, case-sensitive name
        // and that transform's action equals BQTransform.FILTER, ignoring case; columns with no
        // entry are dropped.
        BQTransform transform = transformMap.get(fieldSchema.getName());
        return (transform != null && BQTransform.FILTER.equalsIgnoreCase(transform.getAction()));
    }

    @Override
    public String toString() {
        return "SchemaTransformer{" +
                "transformMap=" + transformMap +
                '}';
    }
}
