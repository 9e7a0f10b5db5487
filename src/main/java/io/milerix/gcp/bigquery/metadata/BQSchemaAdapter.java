/*
 * Turns an API-model BigQuery table schema into the client library's Schema. The whole schema is
 * first checked by BQSchemaValidator against a set of allowed type names, and an invalid schema is
 * rejected with the validator's message. Each top-level field is then converted recursively, with
 * nested fields becoming sub-field lists.
 */
package io.milerix.gcp.bigquery.metadata;

import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableSchema;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.FieldList;
import com.google.cloud.bigquery.LegacySQLTypeName;
import com.google.cloud.bigquery.Schema;
import com.google.common.collect.Lists;

import io.milerix.gcp.bigquery.exception.BigQueryInvalidInputException;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class BQSchemaAdapter {

    public static Schema convert(TableSchema tableSchema, Set<String> bqTypes) {
        BQSchemaValidator schemaValidator = new BQSchemaValidator(bqTypes);
        if (!schemaValidator.isValid(tableSchema)) {
            // Validation happens before any field is converted, so an invalid schema never yields
            // a partial Schema.
            throw new BigQueryInvalidInputException(schemaValidator.getValidationErrorMessage());
        }
        List<Field> schemaFields = tableSchema.getFields()
                .stream()
                .map(BQSchemaAdapter::convertTableFieldSchemaToField)
                .collect(Collectors.toList());
        return Schema.of(schemaFields);
    }

    /**
     * A field with sub-fields is built with its recursively converted children, and any other
     * field is built with its type alone. In both branches a missing mode defaults to NULLABLE. A
     * mode that is present must exactly match a Field.Mode constant name, such as REPEATED, or the
     * enum valueOf throws IllegalArgumentException.
     */
    private static Field convertTableFieldSchemaToField(TableFieldSchema tableFieldSchema) {
        if(CollectionUtils.isNotEmpty(tableFieldSchema.getFields())) {
            Field.Mode mode = Field.Mode.NULLABLE;
            if(tableFieldSchema.getMode() != null){
                mode = Field.Mode.valueOf(tableFieldSchema.getMode());
            }
            // Lists.transform gives a lazy view whose elements are converted by this same method
            // when they are read.
            FieldList fieldList = FieldList.of(Lists.transform(tableFieldSchema.getFields(),
                    BQSchemaAdapter::convertTableFieldSchemaToField));

            return Field.newBuilder(tableFieldSchema.getName(),
                    LegacySQLTypeName.valueOf(tableFieldSchema.getType()),
                    fieldList)
                    .setMode(mode)
                    .build();
        }else{
            Field.Mode mode = (tableFieldSchema.getMode() == null) ? Field.Mode.NULLABLE:
                    Field.Mode.valueOf(tableFieldSchema.getMode());
            return Field.newBuilder(tableFieldSchema.getName(),
                    LegacySQLTypeName.valueOf(tableFieldSchema.getType()))
                    .setMode(mode).build();
        }
    }
}
