/*
 * Pairs a Hive column name with its type string and formats the pair as a column spec.
 */
package io.milerix.gcp.bigquery.model;

import org.apache.commons.lang3.StringUtils;

public class HiveColInfo {
    private final String colName;
    private final String colType;
    public HiveColInfo(String colName, String colType){
        this.colName = colName;
        this.colType = colType;
    }

    public String getColName(){return colName;}
    public String getColType() {return colType;}


    /**
     * Backtick-quotes the name, e.g. id with type bigint gives `id` bigint.
     */
    public String toColSpec(){
        return String.format("`%s` %s", this.colName,this.colType);
    }

    /**
     * True when either value is null, empty or whitespace only, such as a column for which
     * extractColSelected found no type.
     */
    public Boolean isEmpty() {
        return StringUtils.isBlank(colName) || StringUtils.isBlank(colType);
    }

    public Boolean isNotEmpty() {
        return !isEmpty();
    }

    @Override
    public String toString() {
        return "HiveColInfo{" +
                "colName='" + colName + '\'' +
                ", colType='" + colType + '\'' +
                ", spec='" + this.toColSpec() + '\'' +
                '}';
    }
}
