package io.milerix.gcp.bigquery.job;

/**
 * Snapshot of a job's progress and its state.
 */
public class JobExecutionStatus {
    final double progress;
    final Enum<JobState> jobState;

    public enum JobState{
        RUNNING, FINISHED, FAILED
    }

    public JobExecutionStatus(double progress, Enum<JobState> jobState){
        this.progress = progress;
        this.jobState = jobState;
    }

    public double getProgress() {
        return progress;
    }

    public Enum<JobState> getJobState() {
        return jobState;
    }
}
