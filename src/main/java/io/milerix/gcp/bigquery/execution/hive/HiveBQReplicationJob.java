/*
 * Runs a list of BQTask objects in order on the calling thread, logs how long each took, and
 * publishes progress through a JobExecutionStatus that getStatus returns. Tasks come from
 * ExportTaskFactory for the given config and context, or are passed in directly by the test
 * constructor.
 */
package io.milerix.gcp.bigquery.execution.hive;

import com.google.common.annotations.VisibleForTesting;

import io.milerix.gcp.bigquery.job.BQTask;
import io.milerix.gcp.bigquery.job.Job;
import io.milerix.gcp.bigquery.job.JobExecutionStatus;
import io.milerix.gcp.bigquery.model.BQJobConfig;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveBQReplicationJob implements Job {
    private BQJobConfig bqJobConf;
    private BQJobContext jobContext;
    private List<BQTask> bqTasks;
    private JobExecutionStatus jobExecutionStatus;

    private Logger log = LoggerFactory.getLogger(HiveBQReplicationJob.class);

    public HiveBQReplicationJob(BQJobConfig bqJobConf, BQJobContext jobContext) {
        this.bqJobConf = bqJobConf;
        this.jobContext = jobContext;
        // createTasks reads bqJobConf and jobContext, so both fields must be set before this call.
        bqTasks = createTasks();
    }

    @VisibleForTesting
    public HiveBQReplicationJob(List<BQTask> bqTasks) {
        // ONLY FOR TESTING
        this.bqTasks = bqTasks;
    }


    @Override
    public void execute() {
        // Until execute runs, getStatus returns null; from here it reports 0 and RUNNING.
        jobExecutionStatus= new JobExecutionStatus(0d,
                JobExecutionStatus.JobState.RUNNING);

        int numTasks = bqTasks.size();
        int progressIndex = 0;

        for(BQTask bqTask: bqTasks) {

            long startMillis = System.currentTimeMillis();
            bqTask.execute();
            long endMillis = System.currentTimeMillis();
            long timeTakenInMillis = (endMillis - startMillis);
            // Integer division truncates, e.g. 1999 ms is logged as 1 sec.
            long timeTakenInSecs = timeTakenInMillis / 1000L;
            log.info("Executed Task: {} successfully. Took {} secs ",  bqTask , timeTakenInSecs);

            progressIndex++;
            // The cast makes this real division, e.g. 2 of 4 tasks gives 0.5 rather than 0. If a
            // task throws, the exception propagates and the status stays at the last fraction with
            // state RUNNING.
            jobExecutionStatus= new JobExecutionStatus((double) progressIndex/numTasks,
                    JobExecutionStatus.JobState.RUNNING);
        }

        jobExecutionStatus= new JobExecutionStatus(1d,
                JobExecutionStatus.JobState.FINISHED);

    }


    @Override
    public JobExecutionStatus getStatus() {
        return jobExecutionStatus;
    }

    List<BQTask> createTasks() {
        return ExportTaskFactory.getTasks(bqJobConf, jobContext);
    }
}
