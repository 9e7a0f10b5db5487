/*
 * Stand-in for Cloud Storage: a Hadoop FileSystem for the gs:// scheme that keeps each bucket
 * in a folder under a local root (fs.gs.local.root). Registered by fs.gs.impl in core-site.xml.
 */
package stubs.gcs;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;

public class LocalGsFileSystem extends RawLocalFileSystem {
    public static final String ROOT_KEY = "fs.gs.local.root";

    private URI uri;
    private String root;

    @Override
    public void initialize(URI name, Configuration conf) throws IOException {
        super.initialize(name, conf);
        uri = URI.create("gs://" + name.getAuthority() + "/");
        File bucket = new File(conf.get(ROOT_KEY, "target/standin/gs"), name.getAuthority()).getAbsoluteFile();
        bucket.mkdirs();
        root = bucket.getPath();
        setWorkingDirectory(new Path(uri));
    }

    @Override
    public String getScheme() {
        return "gs";
    }

    @Override
    public URI getUri() {
        // the super constructor asks for it before initialize
        return uri == null ? URI.create("gs:///") : uri;
    }

    @Override
    public File pathToFile(Path path) {
        checkPath(path);
        if (!path.isAbsolute()) {
            path = new Path(getWorkingDirectory(), path);
        }
        return new File(root, path.toUri().getPath());
    }

    @Override
    public FileStatus getFileStatus(Path f) throws IOException {
        return toGs(super.getFileStatus(f));
    }

    @Override
    public FileStatus[] listStatus(Path f) throws IOException {
        FileStatus[] statuses = super.listStatus(f);
        for (int i = 0; i < statuses.length; i++) {
            statuses[i] = toGs(statuses[i]);
        }
        return statuses;
    }

    /** Gives a status of a local file the gs:// path of that file (and default permissions). */
    private FileStatus toGs(FileStatus status) {
        String local = status.getPath().toUri().getPath();
        if (!local.startsWith(root)) {
            return status;
        }
        String relative = local.substring(root.length());
        Path gsPath = new Path(uri.getScheme(), uri.getAuthority(), relative.isEmpty() ? "/" : relative);
        return new FileStatus(status.getLen(), status.isDirectory(), status.getReplication(), status.getBlockSize(),
                status.getModificationTime(), gsPath);
    }
}
