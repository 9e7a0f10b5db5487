/*
 * Stand-in for the platform's configuration (part of the maker's helper library, which is not
 * shipped with this project). Reads one properties file: the path in the system property
 * "iw.conf.file" when set, otherwise iwconf.properties on the classpath (stubs/resources).
 * A system property named as a setting (-Dbq_view_create=true) overrides the file's value.
 */
package milerix.tools.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Properties;

public class IWConf {
    public static final String CONF_FILE_PROPERTY = "iw.conf.file";

    private final Properties properties = new Properties();

    private IWConf() {
        String path = System.getProperty(CONF_FILE_PROPERTY);
        try (InputStream in = path != null ? new FileInputStream(path)
                : IWConf.class.getClassLoader().getResourceAsStream("iwconf.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read platform configuration " + path, e);
        }
    }

    /** Read anew on each call, so a changed file is seen by the next caller. */
    public static IWConf getConfig() {
        return new IWConf();
    }

    public String get(String key, String defaultValue) {
        String value = System.getProperty(key, properties.getProperty(key));
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(get(key, String.valueOf(defaultValue)));
    }

    public int getInt(String key, int defaultValue) {
        return Integer.parseInt(get(key, String.valueOf(defaultValue)));
    }

    public String[] getArray(String key, String[] defaultValue) {
        String value = get(key, null);
        return value == null ? defaultValue : Arrays.stream(value.split(",")).map(String::trim).toArray(String[]::new);
    }
}
