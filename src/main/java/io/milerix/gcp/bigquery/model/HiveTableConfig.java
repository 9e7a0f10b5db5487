/*
 * Holds the settings for exporting one Hive table. These are the source schema and table, the
 * selected columns, the partition specs and partition column, the HCatalog schema, a temp table
 * location, aux jar statements and Hive configuration statements, all in final fields. Instances
 * are made by the nested builder, which fills defaults: an empty spec list, a blank partition
 * column, no aux jars and the default Hive conf statements from IWConfigFacade. Two values are
 * computed on read rather than stored: getTempTableName is built from the table name and
 * mongoTableId, and hasPartitions is decided by whether the partition column name is blank.
 */
package io.milerix.gcp.bigquery.model;

import io.milerix.gcp.bigquery.export.IWConfigFacade;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveTableConfig {
    private final List<String> partitionSpecs;
    private final List<HiveColInfo> colSelected;
    private final String schemaName;
    private final String tableName;
    private final HCatSchema hCatSchema;
    private final String tempTableLocation;
    private final List<String> auxJars;
    /**
     * A blank column name here means the table is treated as unpartitioned. It must not be null,
     * because hasPartitions and the partition column getters dereference it.
     */
    private final HiveColInfo partitionColInfo;

    /**
     * Only used inside the temp table name, so two configs for the same table but different ids
     * get different temp tables.
     */
    private final String mongoTableId;
    private final List<String> hiveConfVars;

    public static final String TEMP_TABLE_SUFFIX = "_bq";
    /**
     * @param partitionSpecs     List of partitions specs in PartColName=PartColValue format
     */
    public HiveTableConfig(String schemaName, String tableName, List<String> partitionSpecs,
                           List<HiveColInfo> colSelected, String tableLocation, HiveColInfo partitionColInfo, HCatSchema hCatSchema, List<String> auxJars, String mongoTableId, List<String> hiveConfVars) {

        this.schemaName = schemaName;
        this.tableName = tableName;
        this.partitionSpecs = partitionSpecs;
        this.colSelected = colSelected;
        this.partitionColInfo = partitionColInfo;
        this.hCatSchema = hCatSchema;
        // The constructor parameter is called tableLocation, but it is stored and exposed as the
        // temp table location.
        this.tempTableLocation = tableLocation;
        this.auxJars = auxJars;

        this.mongoTableId = mongoTableId;

        this.hiveConfVars = hiveConfVars;
    }

    private static final Logger log= LoggerFactory.getLogger(HiveTableConfig.class);

    @Override
    public String toString() {
        // The text includes the derived temp table name, so it reflects tableName and mongoTableId
        // as they are at call time.
        return "HiveTableConfig{" +
                "partitionSpecs=" + partitionSpecs +
                ", colSelected=" + colSelected +
                ", schemaName='" + schemaName + '\'' +
                ", tableName='" + tableName + '\'' +
                ", hCatSchema=" + hCatSchema +
                ", tempTableLocation='" + tempTableLocation + '\'' +
                ", tempTableName='" + getTempTableName() + '\'' +
                ", auxJars=" + auxJars +
                ", partitionColInfo=" + partitionColInfo +
                ", mongoTableId='" + mongoTableId + '\'' +
                ", hiveConfVars=" + hiveConfVars +
                '}';
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getTempTableName() {
        // For example, tableName "orders" and mongoTableId "a1" give "orders_a1_bq". An unset id
        // becomes the text "null", giving "orders_null_bq".
        return tableName+"_"+mongoTableId+TEMP_TABLE_SUFFIX;
    }

    public String getDummyPartColName() {
        return "ziw_bq_part_col";
    }

    public String getDummyPartColType() {
        return "string";
    }

    public List<String> getPartitionSpecs() {
        return partitionSpecs;
    }

    public List<HiveColInfo> getColSelected() {
        return colSelected;
    }

    public Boolean hasPartitions(){
        // isNotBlank is null-safe, so a null or whitespace-only column name also yields false. The
        // builder's default blank HiveColInfo therefore reports no partitions.
        return StringUtils.isNotBlank(this.partitionColInfo.getColName());
    }

    public String getPartitionColName() {
        return partitionColInfo.getColName();
    }

    public String getPartitionColType() {
        return partitionColInfo.getColType();
    }

    public HCatSchema getHCatSchema() {
        return hCatSchema;
    }

    public String getTempTableLocation() {
        return tempTableLocation;
    }

    public List<String> getAuxJars() {
        return auxJars;
    }

    public List<String> getHiveConfVars() {
        return hiveConfVars;
    }

    /**
     * Starts a builder with schema and table name already set. Every other field keeps the
     * builder's default until a with-method overrides it.
     */
    public static HiveTableInfoBuilder newBuilder(String schemaName, String tableName) {
        return new HiveTableInfoBuilder().withSchemaName(schemaName).withTableName(tableName);
    }

    public static final class HiveTableInfoBuilder {
        private String schemaName;
        private String tableName;
        private List<String> partitionSpecs = new ArrayList<>();
        private List<HiveColInfo> colSelected;
        private String tempTableLocation;
        /**
         * The default is a blank name and type, so hasPartitions stays false unless
         * withPartitionColSpec supplies a real column.
         */
        private HiveColInfo partitionColInfo = new HiveColInfo("","");
        private HCatSchema hCatSchema;
        private List<String> auxJars = new ArrayList<>();

        /**
         * Evaluated once per builder instance, at construction time, so later changes to the
         * facade's defaults do not affect a builder that already exists.
         */
        private List<String> hiveConfVars = IWConfigFacade.getDefaultHiveConfStmts();

        private String mongoTableId;
        public HiveTableInfoBuilder() {
        }

        public HiveTableInfoBuilder withSchemaName(String schemaName) {
            this.schemaName = schemaName;
            return this;
        }

        public HiveTableInfoBuilder withTableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        /**
         * Despite its name, this sets the partition spec list, replacing the empty default. It
         * does not touch the partition column info.
         */
        public HiveTableInfoBuilder withPartitionColInfo(List<String> partitionSpecs) {
            this.partitionSpecs = partitionSpecs;
            return this;
        }

        public HiveTableInfoBuilder withColSelected(List<HiveColInfo> colSelected) {
            this.colSelected = colSelected;
            return this;
        }

        public HiveTableInfoBuilder withTempTableLocation(String tableLocation) {
            this.tempTableLocation = tableLocation;
            return this;
        }

        /**
         * This is the setter that decides hasPartitions, getPartitionColName and
         * getPartitionColType. Passing null here makes those calls fail on the built config.
         */
        public HiveTableInfoBuilder withPartitionColSpec(HiveColInfo partitionColSpec) {
            this.partitionColInfo = partitionColSpec;
            return this;
        }

        public HiveTableInfoBuilder withHCatSchema(HCatSchema hCatSchema) {
            this.hCatSchema = hCatSchema;
            return this;
        }

        public HiveTableInfoBuilder withAuxJars(List<String> jarStmts) {
            this.auxJars = jarStmts;
            return this;
        }

        public HiveTableInfoBuilder withHiveConfVars(List<String> confStmts) {
            this.hiveConfVars = confStmts;
            return this;
        }

        public HiveTableInfoBuilder withMongoTableId(String mongoTableId) {
            this.mongoTableId = mongoTableId;
            return this;
        }

        /**
         * Nothing is validated. Fields never set, such as colSelected, tempTableLocation,
         * hCatSchema or mongoTableId, reach the config as null.
         */
        public HiveTableConfig createHiveTableInfo() {
            return new HiveTableConfig(schemaName, tableName, partitionSpecs, colSelected, tempTableLocation, partitionColInfo, hCatSchema, auxJars, mongoTableId, hiveConfVars);
        }
    }

}
