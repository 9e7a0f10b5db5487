/*
 * Stand-in (maker's helper library): Hadoop's FileSystem for a path, from the classpath
 * configuration.
 */
package milerix.tools.utils;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class IngestionFileSystemUtil {

    public static FileSystem getFileSystem(String path) {
        try {
            return new Path(path).getFileSystem(new Configuration());
        } catch (IOException e) {
            throw new UncheckedIOException("No file system for " + path, e);
        }
    }
}
