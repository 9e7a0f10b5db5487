/*
 * Declares a single execute step, with no arguments and no result, for a unit of BigQuery work.
 */
package io.milerix.gcp.bigquery.job;

public interface BQTask {
    void execute();
}
