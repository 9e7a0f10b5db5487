/*
 * Runs one BigQuery load of a list of source URIs into a named table as a Callable, so it can be
 * submitted to an executor, and turns the outcome into a TaskStatus. BQHelper does the load
 * itself. This class times it and maps a BigQueryLoadJobException to a failed status.
 */
package io.milerix.gcp.bigquery;

import io.milerix.gcp.bigquery.exception.BigQueryLoadJobException;
import io.milerix.gcp.bigquery.execution.hive.BQHelper;
import io.milerix.gcp.bigquery.job.TaskStatus;

import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BQTableLoader implements Callable<TaskStatus> {


    private static final Logger log = LoggerFactory.getLogger(BQTableLoader.class);

    private final BQHelper bqHelper;
    private final List<String> sourceURIs;
    private final String tableName;
    private final String id;

    public BQTableLoader(BQHelper bqHelper, List<String> sourceURIs, String tableName) {
        this.bqHelper = bqHelper;
        this.sourceURIs = sourceURIs;
        this.tableName = tableName;
        // The id is the table name plus the construction time in milliseconds, for example
        // "orders_" followed by the clock value. Two loaders for one table created in the same
        // millisecond share an id.
        this.id = tableName + "_" + System.currentTimeMillis();
    }

    @Override
    public TaskStatus call() throws Exception {
        String taskDescription = "BQ load job to table " + tableName;
        String errorMessage = String.format("Failed to load to table %s from path(s) %s due to ", tableName, sourceURIs);
        try {
            long startMillis = System.currentTimeMillis();
            bqHelper.load(sourceURIs, tableName);
            // Integer division truncates, so a 2500 ms load is logged as 2s.
            long timeTakenInSecs = (System.currentTimeMillis() - startMillis) / 1000;
            log.info("Time take to load table {} is {}s", tableName, timeTakenInSecs);
        } catch (BigQueryLoadJobException e) {
            String cause = (e.getMessage() != null) ? e.getMessage() : "";
            return new TaskStatus(false, id, taskDescription, errorMessage + cause, e);
        }
        return new TaskStatus(true, id, taskDescription,"Successfully transferred to table " + tableName, null);
    }
}
