/*
 * Immutable snapshot that pairs a job's progress value with one of three states: running, finished
 * or failed.
 */
package io.milerix.gcp.bigquery.job;

public class JobExecutionStatus {
    final double progress;
    final JobState jobState;

    public enum JobState{
        RUNNING, FINISHED, FAILED
    }

    public JobExecutionStatus(double progress, JobState jobState){
        this.progress = progress;
        this.jobState = jobState;
    }

    public double getProgress() {
        return progress;
    }

    public JobState getJobState() {
        return jobState;
    }
}
