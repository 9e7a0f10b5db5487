/*
 * Checks the Hive to BigQuery schema conversion on HCatalog schemas parsed from struct type
 * strings. The helper keeps only the listed columns through a SchemaTransformer. It then hands the
 * converter the column type overrides, the allowed BigQuery type names and the legacy decimal
 * flag. The result is described as name:TYPE, with [] for repeated fields and nested fields in
 * parentheses, so each test compares one string.
 */
package io.milerix.gcp.bigquery.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.FieldList;

import io.milerix.gcp.bigquery.exception.BigQueryInvalidInputException;
import io.milerix.gcp.bigquery.model.BQTransform;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.data.schema.HCatSchemaUtils;
import org.junit.Test;

public class HCatToBigQuerySchemaConverterTest {
    /**
     * Every BigQueryDataTypes name, so an override passes the allowed-type check unless a test
     * narrows the set.
     */
    private static final Set<String> BQ_TYPES = EnumSet.allOf(BigQueryDataTypes.class).stream()
            .map(Enum::name).collect(Collectors.toSet());

    /** Converts the columns of a Hive struct type string, keeping the named ones. */
    private static String convert(String struct, String keep, Map<String, String> overrides, Set<String> bqTypes,
                                  boolean legacyDecimal) throws Exception {
        // The string parses to a single struct type, and its sub-schema holds one HCat field per
        // struct member.
        HCatSchema hCatSchema = HCatSchemaUtils.getHCatSchema(TypeInfoUtils.getTypeInfoFromTypeString(struct))
                .get(0).getStructSubSchema();
        // Each kept name maps to a BQTransform built from it. A duplicate name in keep would make
        // toMap throw IllegalStateException.
        Map<String, BQTransform> transforms = Arrays.stream(keep.split(","))
                .collect(Collectors.toMap(Function.identity(), BQTransform::new));
        return describe(new HCatToBigQuerySchemaConverter(new SchemaTransformer(transforms), overrides, bqTypes,
                legacyDecimal).convert(hCatSchema).getFields());
    }

    /**
     * Recursive, so the subfields of a RECORD appear inline, for example r:RECORD[](s:DATE).
     */
    private static String describe(FieldList fields) {
        return fields.stream().map(field -> field.getName() + ":" + field.getType()
                        + (field.getMode() == Field.Mode.REPEATED ? "[]" : "")
                        + (field.getSubFields() == null ? "" : "(" + describe(field.getSubFields()) + ")"))
                .collect(Collectors.joining(","));
    }

    @Test
    public void mapsHiveTypesOfTheSelectedColumns() throws Exception {
        String struct = "struct<a:tinyint,b:smallint,c:int,d:bigint,e:boolean,f:float,g:double,h:string,i:varchar(5),"
                + "j:char(2),k:binary,l:date,m:timestamp,n:decimal(10,2),o:struct<p:int>,q:array<string>,"
                + "r:array<struct<s:date>>,skipped:int>";
        // Every Hive integer width maps to INTEGER, and float and double both map to FLOAT. An
        // array of a primitive becomes a repeated field of that type, and an array of structs
        // becomes a repeated RECORD. skipped is not in keep and is absent.
        assertEquals("a:INTEGER,b:INTEGER,c:INTEGER,d:INTEGER,e:BOOLEAN,f:FLOAT,g:FLOAT,h:STRING,i:STRING,j:STRING,"
                        + "k:BYTES,l:DATE,m:TIMESTAMP,n:NUMERIC,o:RECORD(p:INTEGER),q:STRING[],r:RECORD[](s:DATE)",
                convert(struct, "a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,q,r", Collections.emptyMap(), BQ_TYPES, false));
    }

    @Test
    public void overridesAreLookedUpByLowerCaseNameAndLegacyDecimalIgnoresThem() throws Exception {
        String struct = "struct<amount:decimal(10,2),id:int,whole:decimal(10,0)>";
        // The key ID does not apply to the column id, so keys are matched in lower case. amount
        // takes STRING, while whole, a decimal with scale 0, stays NUMERIC.
        assertEquals("amount:STRING,id:INTEGER,whole:NUMERIC",
                convert(struct, "amount,id,whole", Map.of("amount", "STRING", "ID", "STRING"), BQ_TYPES, false));
        // With legacyDecimal the overrides on decimals are ignored: scale 2 becomes FLOAT and
        // scale 0 becomes INTEGER.
        assertEquals("amount:FLOAT,id:INTEGER,whole:INTEGER",
                convert(struct, "amount,id,whole", Map.of("amount", "STRING", "whole", "STRING"), BQ_TYPES, true));
    }

    @Test
    public void mapColumnsAndTypesOutsideTheBigQueryTypesAreRejected() {
        // A Hive map column has no conversion and throws UnsupportedOperationException. An
        // override naming a type outside the allowed set fails with a message naming that type.
        assertThrows(UnsupportedOperationException.class, () -> convert("struct<m:map<string,int>>", "m",
                Collections.emptyMap(), BQ_TYPES, false));
        BigQueryInvalidInputException rejected = assertThrows(BigQueryInvalidInputException.class,
                () -> convert("struct<h:string>", "h", Map.of("h", "GEOGRAPHY"), Set.of("STRING"), false));
        assertEquals("Not a valid BigQuery Column type : GEOGRAPHY", rejected.getMessage());
    }
}
