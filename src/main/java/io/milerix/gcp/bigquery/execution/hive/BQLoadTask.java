/*
 * Loads staged GCS files into BigQuery in parallel. The source URIs from the job config are first
 * checked to be non-blank gs: URIs, then turned into loaders. A partitioned table gets one loader
 * per URI, aimed at a partition decorator cut from that URI; otherwise a single loader takes every
 * URI. Loaders run on a fixed pool, and the first failure aborts the rest. On failure with cleanup
 * enabled, the staging path is deleted before the error is rethrown wrapped as an export
 * exception.
 */
package io.milerix.gcp.bigquery.execution.hive;

import com.google.common.collect.Lists;

import io.milerix.gcp.bigquery.BQTableLoader;
import io.milerix.gcp.bigquery.exception.BigQueryExportException;
import io.milerix.gcp.bigquery.exception.BigQueryInvalidInputException;
import io.milerix.gcp.bigquery.job.BQTask;
import io.milerix.gcp.bigquery.job.TaskStatus;
import io.milerix.gcp.bigquery.model.BQJobConfig;
import io.milerix.gcp.bigquery.model.BQTableConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BQLoadTask implements BQTask {
    private final BQJobConfig bqJobConfig;
    private final BQHelper bqHelper;
    private Logger log = LoggerFactory.getLogger(BQLoadTask.class);

    BQLoadTask(BQJobConfig bqJobConfig,
               BQHelper bqHelper) {
        this.bqJobConfig = bqJobConfig;
        this.bqHelper = bqHelper;
    }

    @Override
    public void execute() {
        try {
            executeLoadToBQ(getTableLoaders());
        } catch (Exception e) {
            // Cleanup here covers only the failure path; after a successful load the factory's
            // separately queued cleanup task deletes the path. If the cleanup throws, its
            // exception propagates in place of e.
            if (bqJobConfig.getCleanupAfterJob()) {
                log.warn("Exception loading data to BigQuery. Cleanup enabled for staging area in GCS", e.getMessage());
                BQCleanupTask bqCleanupTask = new BQCleanupTask(
                        bqJobConfig.getTempStagingPath(),
                        bqJobConfig.getHadoopConf());
                bqCleanupTask.execute();
                throw new BigQueryExportException(e);
            } else {
                // Without cleanup the original exception is rethrown unwrapped. Precise rethrow
                // allows this because the try body throws no checked exceptions.
                throw e;
            }
        }
    }

    private void validateSourceURIs(List<String> sourceURIs) {
        for (String uri : sourceURIs) {
            boolean isValid = StringUtils.isNotBlank(uri) && uri.startsWith("gs:");
            if (!isValid) {
                throw new BigQueryInvalidInputException("Not a GCS uri for source : " + uri);
            }
        }
    }

    private List<BQTableLoader> getTableLoaders() {
        BQTableConfig bqParam = bqJobConfig.getBQTableConfig();
        List<String> sourceURIs = bqJobConfig.getSourceURIs();
        validateSourceURIs(sourceURIs);
        List<BQTableLoader> bqTableLoaders = new ArrayList<>();
        if (bqParam.isPartitioned()) {
            for (String sourceURI : sourceURIs) {
                String dateTimeStr = StringUtils.substringAfterLast(sourceURI, "=");
                String bqDecoratorTableSuffix = "$" + toBQFormat(dateTimeStr);
                String decoratorTableId = bqParam.getTableId() + bqDecoratorTableSuffix;
                BQTableLoader tableLoader = new BQTableLoader(bqHelper, Lists.newArrayList(sourceURI), decoratorTableId);
                bqTableLoaders.add(tableLoader);
            }
        } else {
            // Not partitioned: one loader gets all URIs, so a single load job fills the base
            // table.
            bqTableLoaders.add(new BQTableLoader(bqHelper, sourceURIs, bqParam.getTableId()));
        }
        return bqTableLoaders;
    }

    /**
     * Keeps only the text before the first '/', dropping any file name that follows the partition
     * value.
     */
    private String toBQFormat(String dateStr) {
        Validate.notNull(dateStr);
        return StringUtils.substringBefore(dateStr, "/");
    }

    /**
     * Runs all loaders with getParallelism threads, which must be at least 1, and takes results in
     * completion order. The first failed or null status throws and stops the wait. The pool is
     * always shut down with shutdownNow, so loads not yet started are dropped and running ones
     * are interrupted.
     */
    void executeLoadToBQ(List<BQTableLoader> tableLoaders) {
        ExecutorService executorService = Executors.newFixedThreadPool(bqJobConfig.getParallelism());
        ExecutorCompletionService<TaskStatus> completionService = new ExecutorCompletionService<>(executorService);
        // BQTableLoader is a Callable<TaskStatus>; every loader is submitted before any result is
        // read.
        for (Callable<TaskStatus> load : tableLoaders) {
            completionService.submit(load);
        }
        try {
            // i counts successes only. Each pass either advances i or throws, so the loop ends
            // after tableLoaders.size() successes or at the first failure.
            for (int i = 0; i < tableLoaders.size(); ) { // pick completed task by task when available to keep all the threads busy.
                try {
                    Future<TaskStatus> tableLoad = completionService.take();
                    TaskStatus taskStatus = tableLoad.get();
                    if (taskStatus != null && taskStatus.isSuccessful()) {
                        log.info("Successfully completed the task " + taskStatus);
                        i++;
                    } else {
                        log.warn("Failed to complete load due to" + taskStatus);
                        throw new BigQueryExportException("Failed to load to BigQuery. " +
                                "Detail: " + (taskStatus == null ? null : taskStatus.getMessage()),
                                taskStatus == null ? null : taskStatus.getFailureCause());
                    }
                } catch (InterruptedException e) {
                    throw new BigQueryExportException("Got interrupted during load to BigQuery table", e);
                } catch (ExecutionException e) {
                    // The loader's own exception is unwrapped from ExecutionException so the
                    // export error carries the real cause.
                    throw new BigQueryExportException("Execution exception during load to BigQuery table", e.getCause());
                }
            }
        } finally {
            shutdown(executorService);
        }
    }

    /**
     * Any exception from shutdownNow is only logged, so stopping the pool cannot mask the load
     * result or an exception already propagating from the finally block.
     */
    private void shutdown(ExecutorService executorService) {
        try {
            executorService.shutdownNow();
        } catch (Exception e) {
            log.warn("Failed to shutdown pool due to " + e.getMessage(), e);
        }
    }
}
