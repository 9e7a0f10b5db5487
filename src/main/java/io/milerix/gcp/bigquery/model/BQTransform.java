/*
 * Describes a transform on one column, reduced to a filter, whose input and output share a name
 * and are both typed string.
 */
package io.milerix.gcp.bigquery.model;

public class BQTransform {
    public static final String FILTER = "filter";
    public static final String MAP = "map";

    private final String action;

    private final String inputColName;
    private final String outputColName;
    private final String inputColType;
    private final String outputColType;

    public String getAction() {
        return action;
    }

    /**
     * Always sets the action to FILTER; MAP is not used by this constructor.
     */
    public BQTransform(String inputColName) {
        this.action = FILTER;
        this.inputColName = inputColName;
        this.outputColName = inputColName;
        this.inputColType = "string";
        this.outputColType = "string";
    }
    @Override
    public String toString() {
        return "BQTransform{" +
                "action='" + action + '\'' +
                '}';
    }
}
