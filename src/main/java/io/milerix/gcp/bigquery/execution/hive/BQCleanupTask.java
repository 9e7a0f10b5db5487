/*
 * Recursively deletes a staging path through whatever Hadoop file system its scheme resolves to
 * under the given configuration. It runs as a queued task after a successful load, or directly
 * from the load task's failure handling. A false result from delete is neither logged nor treated
 * as an error. An IOException becomes the unchecked cleanup exception.
 */
package io.milerix.gcp.bigquery.execution.hive;

import io.milerix.gcp.bigquery.exception.BigQueryExportCleanupException;
import io.milerix.gcp.bigquery.job.BQTask;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BQCleanupTask implements BQTask {

    private final String tempGCSPath;
    private final Configuration conf;

    private Logger log = LoggerFactory.getLogger(BQCleanupTask.class);

    BQCleanupTask(String tempGCSPath,
                  Configuration conf) {
        this.tempGCSPath = tempGCSPath;
        this.conf = conf;
    }

    @Override
    public void execute() {
        try {
            // The file system comes from the path's scheme, so the same code serves gs: or HDFS
            // paths if the configuration supports them.
            FileSystem fileSystem = new Path(tempGCSPath).getFileSystem(conf);
            if (fileSystem.delete(new Path(tempGCSPath), true)) {
                log.info("Successfully deleted temp GCS path '{}'.", tempGCSPath);
            }
        } catch (IOException e) {
            throw new BigQueryExportCleanupException("Failed to create filesystem for deleting temp path " + tempGCSPath, e);
        }
    }
}
