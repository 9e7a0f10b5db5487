/*
 * Contract for a runnable job whose progress and state can be polled through a status object.
 */
package io.milerix.gcp.bigquery.job;

public interface Job {
    void execute();
    JobExecutionStatus getStatus();
}
