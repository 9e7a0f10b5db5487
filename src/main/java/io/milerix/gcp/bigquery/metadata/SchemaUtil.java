/*
 * Turns column metadata held in Mongo documents into HCatalog schemas, and pairs selected columns
 * with their Hive types. getHcatSchema builds one struct type string from a table document's
 * columns, using getHiveType for each column. Hive then parses that string and the struct's fields
 * are unwrapped. getColNameToHiveTypeMapping flattens a schema into name-to-type pairs, and
 * extractColSelected uses those pairs.
 */
package io.milerix.gcp.bigquery.metadata;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import milerix.tools.utils.JavaTypeUtil;

import io.milerix.gcp.bigquery.model.BQJobConfig;
import io.milerix.gcp.bigquery.model.HiveColInfo;

import java.sql.Types;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hive.hcatalog.common.HCatException;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.data.schema.HCatSchemaUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaUtil {
	private static final Logger log = LoggerFactory.getLogger(SchemaUtil.class);

	/**
	 * Collectors.toMap throws IllegalStateException if two fields share a name.
	 */
	public static Map<String, String> getColNameToHiveTypeMapping(HCatSchema schema) {
		return schema.getFields().stream()
				.collect(Collectors.toMap(HCatFieldSchema::getName, HCatFieldSchema::getTypeString));
	}

	public static List<HiveColInfo> extractColSelected(Map<String, Object> jobArgMap, Map<String, String> mapping) {
		// The cast is unchecked, so the map must hold a List<HiveColInfo> under this key; only the
		// names are kept and their types are dropped.
		List<HiveColInfo> colSelected = (List<HiveColInfo>) jobArgMap.get(BQJobConfig.SELECTED_SRC_COLS);
		List<String> lowerCaseColNames = colSelected.stream()
				.map(colInfo -> StringUtils.lowerCase(colInfo.getColName())).collect(Collectors.toList());

		// The lookup uses the lower-cased name, so mapping keys must be lower case; a name missing
		// from the mapping gets a null type, which HiveColInfo.isEmpty reports.
		return lowerCaseColNames.stream()
				.map(hiveColName -> new HiveColInfo(hiveColName, mapping.get(hiveColName)))
				.collect(Collectors.toList());
	}

	public static String getHiveType(DBObject dbColumn) {

		int targetSqlType = Integer.parseInt(dbColumn.get("targetSqlType").toString());

		int precision = 0;
		int scale = 0;
		// Only DECIMAL reads precision and scale. Every other type passes 0 and 0.
		if (targetSqlType == Types.DECIMAL) {

			// A stored target precision or scale wins over the source precision and scale; each is
			// chosen on its own.
			precision = dbColumn.containsField("targetPrecison")
					? Integer.parseInt(dbColumn.get("targetPrecison").toString())
					: Integer.parseInt(dbColumn.get("precision").toString());
			scale = dbColumn.containsField("targetScale") ? Integer.parseInt(dbColumn.get("targetScale").toString())
					: Integer.parseInt(dbColumn.get("scale").toString());

		}
		String colName = dbColumn.get("name").toString();
		return JavaTypeUtil.toHiveType(targetSqlType, precision, scale, colName);

	}

	public static HCatSchema getHcatSchema(Map<String, Object> jobArgMap, DBObject tableObject) {

		BasicDBList targetColumns = (BasicDBList) tableObject.get("columns");
		// If the types come back as int and decimal(10,2) for columns a and b, this builds
		// struct<a:int,b:decimal(10,2)>; an empty list leaves only "struct<" with no closing
		// bracket.
		StringBuilder hiveSchema = new StringBuilder("struct<");
		for (Iterator column = targetColumns.iterator(); column.hasNext();) {
			DBObject colObj = (DBObject) column.next();
			String colName = colObj.get("name").toString();
			hiveSchema.append(colName + ":" + getHiveType(colObj));
			if (column.hasNext()) {
				hiveSchema.append(",");
			} else {
				hiveSchema.append(">");
			}

		}

		TypeInfo typeInfoFromTypeString = TypeInfoUtils.getTypeInfoFromTypeString(hiveSchema.toString().toLowerCase());

		HCatSchema hCatSchemaFromTypeString = null;
		try {
			hCatSchemaFromTypeString = HCatSchemaUtils.getHCatSchema(typeInfoFromTypeString);
			// Lower-casing also lower-cases the field names. The parsed schema has one field that
			// wraps the whole struct, and its sub-schema is the list of table columns.
			hCatSchemaFromTypeString = hCatSchemaFromTypeString.get(0).getStructSubSchema();
		} catch (HCatException e) {
			throw new RuntimeException("Error while getting hCatSchemaFromTypeString", e);
		}
		return hCatSchemaFromTypeString;

	}
}
