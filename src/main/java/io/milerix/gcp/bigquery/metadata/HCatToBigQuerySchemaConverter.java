/*
 * Converts an HCatalog table schema into a BigQuery client Schema. Columns first pass through the
 * SchemaTransformer filter. Each remaining column is then mapped recursively to an API-model
 * TableFieldSchema: primitives map by category, with optional per-column type overrides; structs
 * map to RECORD, arrays map to REPEATED fields and maps are rejected. The assembled TableSchema is
 * then validated and converted by BQSchemaAdapter against the allowed type set. A failure reading
 * an HCat field is rethrown as BigQuerySchemaException, naming the column.
 */
package io.milerix.gcp.bigquery.metadata;

import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableSchema;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.Schema;
import com.google.common.collect.Lists;

import io.milerix.gcp.bigquery.exception.BigQueryExportException;
import io.milerix.gcp.bigquery.exception.BigQuerySchemaException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hive.serde2.typeinfo.DecimalTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hive.hcatalog.common.HCatException;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings(value = "Duplicates")
public class HCatToBigQuerySchemaConverter implements SchemaConverter<HCatSchema, Schema> {

    private static Logger log = LoggerFactory.getLogger(HCatToBigQuerySchemaConverter.class);

    private final SchemaTransformer transformer;
    /**
     * Keyed by lower-cased column name, each value replaces the default BigQuery type name for
     * that column. It is consulted through the getFieldType overload that takes a
     * BigQueryDataTypes, which the legacy decimal branch does not use.
     */
    private final Map<String, String> colTypeOverride;
    private final Set<String> bqTypes;
    /**
     * When true, decimals become INTEGER or FLOAT by scale and ignore overrides; when false they
     * become NUMERIC unless overridden. A null value fails with NullPointerException on unboxing
     * at the first decimal column.
     */
    private final Boolean legacyDecimalHandling;

    public HCatToBigQuerySchemaConverter(SchemaTransformer transformer,
                                         Map<String, String> colTypeOverride,
                                         Set<String> bqTypes,
                                         Boolean legacyDecimalHandling) {
        this.transformer = transformer;
        this.colTypeOverride = colTypeOverride;
        this.bqTypes = bqTypes;
        this.legacyDecimalHandling = legacyDecimalHandling;
    }

    @Override
    public Schema convert(HCatSchema hCatSchema) {
        // Only the columns the transformer allows are kept, in their original order.
        List<HCatFieldSchema> hCatSchemaFields = transformer.filter(hCatSchema.getFields());
        log.info("Using transformer :  " + transformer);
        ArrayList<TableFieldSchema> bqTableFieldSchemas = Lists.newArrayList();
        TableSchema schema = new TableSchema();
        for (HCatFieldSchema hCatSchemaField : hCatSchemaFields) {
            TableFieldSchema bqTableFieldSchema = null;
            try {
                // Some array columns come back as an empty TableFieldSchema, namely one whose
                // element schema is nested or mixed, or whose element is neither a struct nor a
                // primitive. At top level, the validator then rejects that column for its blank
                // name or type.
                bqTableFieldSchema = convertField(hCatSchemaField);
            } catch (HCatException e) {
                throw new BigQuerySchemaException("Failed to get schema for field " + hCatSchemaField.getName(), e);
            }
            bqTableFieldSchemas.add(bqTableFieldSchema);
        }
        schema.setFields(bqTableFieldSchemas);
        // Validation and conversion to the client Schema happen once, on the fully assembled
        // schema.
        return BQSchemaAdapter.convert(schema, bqTypes);
    }

    /**
     * Fills one TableFieldSchema according to the column's category. A mode is set only for arrays
     * (REPEATED), so primitive and struct fields are left without one and BQSchemaAdapter defaults
     * them to NULLABLE. Struct members are converted in order into RECORD sub-fields by recursion.
     */
    private TableFieldSchema convertField(HCatFieldSchema hCatSchemaField) throws HCatException {
        String fieldName = hCatSchemaField.getName();
        TableFieldSchema tableFieldSchema = new TableFieldSchema();
        if(hCatSchemaField.getCategory() == HCatFieldSchema.Category.PRIMITIVE) {
            PrimitiveTypeInfo typeInfo = hCatSchemaField.getTypeInfo();
            log.debug(String.format("Got typeInfo %s for field %s", typeInfo,  hCatSchemaField));
            String fieldType = getFieldType(hCatSchemaField.getName(), typeInfo);
            tableFieldSchema.setName(fieldName)
                    .setType(fieldType);
        }else if(hCatSchemaField.getCategory() == HCatFieldSchema.Category.STRUCT) {
            HCatSchema structSubSchema = hCatSchemaField.getStructSubSchema();
            List<TableFieldSchema> fieldSchemas = new ArrayList<>();
            List<HCatFieldSchema> fields = structSubSchema.getFields();
            for(HCatFieldSchema field : fields) {
                fieldSchemas.add(convertField(field));
            }
            tableFieldSchema.setFields(fieldSchemas)
                    .setName(fieldName).setType(BigQueryDataTypes.RECORD.name());
        } else if(hCatSchemaField.getCategory() == HCatFieldSchema.Category.ARRAY) {
            HCatSchema arraySubSchema = hCatSchemaField.getArrayElementSchema();
            List<TableFieldSchema> fieldSchemas = new ArrayList<>();
            String bqFieldType = BigQueryDataTypes.RECORD.name();
            // If this check fails, none of the name, type or mode is set and an empty field is
            // returned.
            if(validateNotNestedArray(arraySubSchema)) {
                List<HCatFieldSchema> fields = arraySubSchema.getFields();
                // The element type is read from the first field of the element schema. For
                // example, array<struct<a:int>> becomes a REPEATED RECORD holding one INTEGER
                // sub-field named a.
                if(fields.get(0).getCategory() == HCatFieldSchema.Category.STRUCT) {
                    bqFieldType = BigQueryDataTypes.RECORD.name();
                    //  Get each stuct field at a time to convert
                    for (HCatFieldSchema field : fields.get(0).getStructSubSchema().getFields()) {
                        fieldSchemas.add(convertField(field));
                    }
                    tableFieldSchema.setFields(fieldSchemas)
                            .setName(fieldName)
                            .setType(bqFieldType)
                            .setMode(Field.Mode.REPEATED.name());
                }else if(fields.get(0).getCategory() == HCatFieldSchema.Category.PRIMITIVE) {
                    // For an array of primitives the override lookup uses the array column's own
                    // name, so an override for that column replaces the element type; with no
                    // override, array<int> gives a REPEATED INTEGER.
                    bqFieldType = getFieldType(hCatSchemaField.getName(), fields.get(0).getTypeInfo());
                    tableFieldSchema.setName(fieldName)
                            .setType(bqFieldType).setMode(Field.Mode.REPEATED.name());
                }

            }
        } else if(hCatSchemaField.getCategory() == HCatFieldSchema.Category.MAP){
            // A map column aborts the whole conversion, and convert lets this exception through
            // unwrapped because it catches only HCatException.
            throw new UnsupportedOperationException("Found unsupported HCat datatype : MAP");
        }
        return tableFieldSchema;
    }

    /**
     * Returns true when the element schema or its field list is null. Otherwise it returns false
     * as soon as a field is itself an array, or has a type string that differs, ignoring case,
     * from the first type seen. For example, fields int and INT pass, while int and string fail.
     */
    private boolean validateNotNestedArray(HCatSchema arraySubSchema) {
        //  Note : Only support array of primitive and struct types
        String type = "";
        if (arraySubSchema != null && arraySubSchema.getFields() != null) {
            for (HCatFieldSchema hCatFieldSchema : arraySubSchema.getFields()) {
                String currentType = hCatFieldSchema.getTypeString();
                if(StringUtils.isBlank(type)) {
                    type = currentType;
                }
                if (!StringUtils.equalsIgnoreCase(currentType, type) ||
                        hCatFieldSchema.getCategory() == HCatFieldSchema.Category.ARRAY) {
                    return false;
                }
            }
        }
        return true;
    }

    private String getFieldType(String fieldName, PrimitiveTypeInfo typeInfo) {
        // STRING is only the starting value. Every matched case assigns a type, except a DECIMAL
        // whose type info is not a DecimalTypeInfo, which keeps STRING; an unmatched category
        // throws.
        String fieldType = BigQueryDataTypes.STRING.name();
        String primitiveType = typeInfo.getPrimitiveCategory().name();
        // Primitive category names are matched upper-cased, e.g. a Hive smallint arrives as SHORT
        // and maps to INTEGER unless overridden; any category not listed throws
        // BigQueryExportException.
        switch (StringUtils.upperCase(primitiveType)) {
            //  Numeric Types
            case "BYTE":
            case "SHORT":
            case "INT":
            case "LONG":
                fieldType = getFieldType(fieldName, BigQueryDataTypes.INTEGER);
                break;

            case "BOOLEAN":
                fieldType = getFieldType(fieldName, BigQueryDataTypes.BOOLEAN);
                break;

            case "FLOAT":
            case "DOUBLE":
                fieldType = getFieldType(fieldName, BigQueryDataTypes.FLOAT);
                break;

            case "DECIMAL":
                if (typeInfo instanceof DecimalTypeInfo) {
                    DecimalTypeInfo decimalTypeInfo = (DecimalTypeInfo) typeInfo;
                    int scale = decimalTypeInfo.getScale();
                    int precision = decimalTypeInfo.getPrecision();

                    // Legacy mode decides by scale alone and skips overrides, e.g. decimal(10,0)
                    // gives INTEGER and decimal(10,2) gives FLOAT; otherwise both give NUMERIC
                    // unless the column has an override.
                    if (legacyDecimalHandling) {
                        if (scale == 0) {
                            fieldType = BigQueryDataTypes.INTEGER.name();
                        } else {
                            fieldType = BigQueryDataTypes.FLOAT.name();
                        }
                    }else{
                        fieldType = getFieldType(fieldName, BigQueryDataTypes.NUMERIC);
                    }
                }else{
                    log.warn("Did not get decimalTypeInfo for decimal type. Got {} instead", typeInfo.getClass());
                }
                break;

            //  STRING Types
            case "STRING":
            case "CHAR":
            case "VARCHAR":
                fieldType = getFieldType(fieldName, BigQueryDataTypes.STRING);
                break;

            //  BINARY Types
            case "BINARY":
                fieldType = getFieldType(fieldName, BigQueryDataTypes.BYTES);
                break;

            //  Date + Time Types
            case "DATE":
                fieldType = getFieldType(fieldName, BigQueryDataTypes.DATE);
                break;
            case "TIMESTAMP":
                fieldType = getFieldType(fieldName, BigQueryDataTypes.TIMESTAMP);
                break;
            default:
                throw new BigQueryExportException("Unsupported datatype " + primitiveType);
        }
        return fieldType;
    }

    /**
     * Looks up the override by lower-cased column name, e.g. an entry "amount" -> "NUMERIC" turns
     * a DOUBLE column named Amount into NUMERIC instead of FLOAT; colTypeOverride must be
     * non-null.
     */
    private String getFieldType(String fieldName, BigQueryDataTypes defaultFieldType) {
        return colTypeOverride.getOrDefault(StringUtils.lowerCase(fieldName),
                defaultFieldType.name());
    }

}
