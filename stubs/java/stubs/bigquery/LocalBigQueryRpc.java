/*
 * Stand-in for the BigQuery service, in process: datasets, tables, views, jobs and rows are kept
 * as JSON files under a local folder (system property bigquery.standin.root, default
 * target/standin/bigquery): <project>/<dataset>/dataset.json, <table>.json, <table>/<partition>.json
 * (one row a line; "__UNPARTITIONED__" for an unpartitioned table) and <project>/jobs/<job>.json.
 * Load jobs read newline-delimited JSON from the gs:// source URIs through Hadoop's FileSystem
 * (the Cloud Storage stand-in) and run to completion before create returns.
 */
package stubs.bigquery;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.bigquery.model.Dataset;
import com.google.api.services.bigquery.model.ErrorProto;
import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.JobConfigurationLoad;
import com.google.api.services.bigquery.model.JobStatus;
import com.google.api.services.bigquery.model.Table;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableReference;
import com.google.api.services.bigquery.model.TableSchema;
import com.google.api.services.bigquery.model.TimePartitioning;
import com.google.cloud.bigquery.BigQueryException;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.spi.v2.BigQueryRpc;
import com.google.cloud.bigquery.spi.v2.HttpBigQueryRpc;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;

public class LocalBigQueryRpc extends HttpBigQueryRpc {
    public static final String ROOT_PROPERTY = "bigquery.standin.root";
    public static final String UNPARTITIONED = "__UNPARTITIONED__";
    private static final GsonFactory JSON = GsonFactory.getDefaultInstance();
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd[[ ]['T']HH:mm[:ss][.SSSSSSSSS][.SSSSSS][.SSS][.S]]");
    /**
     * A field of type RANGE, which BigQuery accepts in a table schema, is rejected here with 400.
     */
    private static final Set<String> TYPES = Set.of("STRING", "BYTES", "INTEGER", "INT64", "FLOAT", "FLOAT64",
            "NUMERIC", "BIGNUMERIC", "BOOLEAN", "BOOL", "TIMESTAMP", "DATE", "TIME", "DATETIME", "GEOGRAPHY",
            "JSON", "RECORD", "STRUCT");

    private final File root;

    public LocalBigQueryRpc(BigQueryOptions options) {
        super(options);
        root = new File(System.getProperty(ROOT_PROPERTY, "target/standin/bigquery")).getAbsoluteFile();
    }

    @Override
    public Dataset getDatasetSkipExceptionTranslation(String project, String dataset, Map<BigQueryRpc.Option, ?> options)
            throws IOException {
        return read(datasetFile(project, dataset), Dataset.class, "Dataset " + project + ":" + dataset);
    }

    @Override
    public Dataset createSkipExceptionTranslation(Dataset dataset, Map<BigQueryRpc.Option, ?> options) throws IOException {
        String project = dataset.getDatasetReference().getProjectId();
        String name = dataset.getDatasetReference().getDatasetId();
        File file = datasetFile(project, name);
        if (file.exists()) {
            throw new BigQueryException(409, "Already Exists: Dataset " + project + ":" + name);
        }
        dataset.setId(project + ":" + name).setCreationTime(System.currentTimeMillis());
        if (dataset.getLocation() == null) {
            dataset.setLocation("US");
        }
        write(file, dataset);
        return dataset;
    }

    @Override
    public Table getTableSkipExceptionTranslation(String project, String dataset, String table,
                                                  Map<BigQueryRpc.Option, ?> options) throws IOException {
        return read(tableFile(project, dataset, table), Table.class, "Table " + project + ":" + dataset + "." + table);
    }

    @Override
    public Table createSkipExceptionTranslation(Table table, Map<BigQueryRpc.Option, ?> options) throws IOException {
        TableReference ref = table.getTableReference();
        getDatasetSkipExceptionTranslation(ref.getProjectId(), ref.getDatasetId(), options);
        File file = tableFile(ref.getProjectId(), ref.getDatasetId(), ref.getTableId());
        if (file.exists()) {
            throw new BigQueryException(409, "Already Exists: Table " + ref.getProjectId() + ":" + ref.getDatasetId()
                    + "." + ref.getTableId());
        }
        String invalid = checkTypes(table.getSchema() == null ? null : table.getSchema().getFields());
        if (invalid != null) {
            throw new BigQueryException(400, invalid);
        }
        // A view's query is stored without being parsed or run, whereas BigQuery rejects a view
        // whose query is invalid.
        table.setType(table.getView() != null ? "VIEW" : "TABLE")
                .setId(ref.getProjectId() + ":" + ref.getDatasetId() + "." + ref.getTableId())
                .setCreationTime(System.currentTimeMillis());
        write(file, table);
        return table;
    }

    @Override
    public Job createSkipExceptionTranslation(Job job, Map<BigQueryRpc.Option, ?> options) throws IOException {
        JobConfigurationLoad load = job.getConfiguration().getLoad();
        if (load == null) {
            // Query, copy and extract jobs fail here with 400, whereas the BigQuery service runs
            // them.
            throw new BigQueryException(400, "Only load jobs are served by this stand-in");
        }
        String project = job.getJobReference().getProjectId();
        JobStatus status = new JobStatus().setState("DONE");
        try {
            runLoad(project, load);
        } catch (LoadFailure e) {
            ErrorProto error = new ErrorProto().setReason(e.reason).setMessage(e.getMessage());
            List<ErrorProto> errors = new ArrayList<>(e.rowErrors);
            errors.add(0, error);
            status.setErrorResult(error).setErrors(errors);
        }
        job.setStatus(status).setId(project + ":" + job.getJobReference().getJobId());
        // A job created under an existing job ID replaces the earlier file in this stub, whereas
        // BigQuery rejects a reused job ID with 409.
        write(new File(root, project + "/jobs/" + job.getJobReference().getJobId() + ".json"), job);
        return job;
    }

    @Override
    public Job getJobSkipExceptionTranslation(String project, String jobId, String location,
                                              Map<BigQueryRpc.Option, ?> options) throws IOException {
        // The location argument is ignored, so a job is found by project and ID alone.
        return read(new File(root, project + "/jobs/" + jobId + ".json"), Job.class, "Job " + project + ":" + jobId);
    }

    private void runLoad(String jobProject, JobConfigurationLoad load) throws IOException, LoadFailure {
        TableReference dest = load.getDestinationTable();
        String project = dest.getProjectId() != null ? dest.getProjectId() : jobProject;
        String tableName = dest.getTableId();
        String partition = null;
        if (tableName.contains("$")) {
            partition = tableName.substring(tableName.indexOf('$') + 1);
            tableName = tableName.substring(0, tableName.indexOf('$'));
        }
        File tableFile = tableFile(project, dest.getDatasetId(), tableName);
        if (!datasetFile(project, dest.getDatasetId()).exists()) {
            throw new LoadFailure("notFound", "Not found: Dataset " + project + ":" + dest.getDatasetId());
        }
        Table table;
        if (tableFile.exists()) {
            table = JSON.fromString(Files.readString(tableFile.toPath()), Table.class);
        } else if ("CREATE_NEVER".equals(load.getCreateDisposition())) {
            throw new LoadFailure("notFound", "Not found: Table " + project + ":" + dest.getDatasetId() + "." + tableName);
        } else {
            table = new Table().setTableReference(new TableReference().setProjectId(project)
                    .setDatasetId(dest.getDatasetId()).setTableId(tableName)).setSchema(load.getSchema());
            if (partition != null) {
                table.setTimePartitioning(new TimePartitioning().setType("DAY"));
            }
        }
        if (partition != null && table.getTimePartitioning() == null) {
            throw new LoadFailure("invalid", "Partition decorator on non-partitioned table " + tableName);
        }
        // On append the load schema is used as given and never compared with the table's, whereas
        // BigQuery rejects a mismatch unless the load's schema update options allow it.
        TableSchema schema = load.getSchema() != null ? load.getSchema() : table.getSchema();
        // Schema autodetection is not done: a load with neither a job nor a table schema fails
        // here, while BigQuery infers a schema when the load sets autodetect.
        if (schema == null) {
            throw new LoadFailure("invalid", "No schema specified on job or table");
        }
        String invalid = checkTypes(schema.getFields());
        if (invalid != null) {
            throw new LoadFailure("invalid", invalid);
        }
        // Rows without a decorator always go to today's partition by the local clock, even when
        // the partitioning names a column; BigQuery places them by that column's value, or by the
        // UTC date for ingestion-time partitioning.
        if (partition == null) {
            partition = table.getTimePartitioning() == null ? UNPARTITIONED
                    : LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        }

        List<String> rows = new ArrayList<>();
        List<ErrorProto> rowErrors = new ArrayList<>();
        // The load's sourceFormat is ignored and each file is read as newline-delimited JSON,
        // whereas BigQuery reads CSV when no format is given.
        for (String uri : load.getSourceUris()) {
            readRows(uri, schema, rows, rowErrors);
        }
        int maxBad = load.getMaxBadRecords() == null ? 0 : load.getMaxBadRecords();
        if (rowErrors.size() > maxBad) {
            throw new LoadFailure("invalid", "Error while reading data, error message: JSON table encountered too many "
                    + "errors, giving up. Rows: " + (rows.size() + rowErrors.size()) + "; errors: " + rowErrors.size(),
                    rowErrors);
        }

        File dataDir = new File(tableFile.getParentFile(), tableName);
        File partitionFile = new File(dataDir, partition + ".json");
        String disposition = load.getWriteDisposition() == null ? "WRITE_APPEND" : load.getWriteDisposition();
        boolean wholeTable = !dest.getTableId().contains("$");
        if ("WRITE_EMPTY".equals(disposition) && (wholeTable ? hasRows(dataDir) : partitionFile.exists())) {
            throw new LoadFailure("duplicate", "Already Exists: Table " + dest.getTableId() + " is not empty");
        }
        if ("WRITE_TRUNCATE".equals(disposition)) {
            if (wholeTable) {
                deleteRows(dataDir);
                table.setSchema(schema);
            } else {
                Files.deleteIfExists(partitionFile.toPath());
            }
        }
        if (!tableFile.exists()) {
            table.setType("TABLE").setId(project + ":" + dest.getDatasetId() + "." + tableName)
                    .setCreationTime(System.currentTimeMillis());
        }
        // The table's row count and size are never updated after a load, unlike BigQuery, which
        // reports numRows and numBytes in the table metadata.
        write(tableFile, table);
        dataDir.mkdirs();
        StringBuilder lines = new StringBuilder();
        rows.forEach(row -> lines.append(row).append('\n'));
        Files.writeString(partitionFile.toPath(), lines, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Reads every object under the URI's prefix ("*" as in Cloud Storage: any name, any depth). */
    private void readRows(String uri, TableSchema schema, List<String> rows, List<ErrorProto> rowErrors)
            throws IOException, LoadFailure {
        Path path = new Path(uri);
        FileSystem fs = path.getFileSystem(new Configuration());
        String prefix = uri.endsWith("*") ? uri.substring(0, uri.length() - 1) : uri;
        Path parent = uri.endsWith("*") ? new Path(prefix.endsWith("/") ? prefix : prefix + "x").getParent() : path;
        int matched = 0;
        if (fs.exists(parent)) {
            RemoteIterator<LocatedFileStatus> files = fs.listFiles(parent, true);
            while (files.hasNext()) {
                Path file = files.next().getPath();
                if (!file.toString().startsWith(prefix)) {
                    continue;
                }
                matched++;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(fs.open(file), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.isBlank()) {
                            continue;
                        }
                        JsonElement row = parse(line);
                        String error = row == null ? "Error while reading data: " + line
                                : !row.isJsonObject() ? "Row is not a JSON object: " + line
                                : checkFields(row.getAsJsonObject(), schema.getFields());
                        if (error == null) {
                            rows.add(row.toString());
                        } else {
                            rowErrors.add(new ErrorProto().setReason("invalid").setLocation(file.toString())
                                    .setMessage(error));
                        }
                    }
                }
            }
        }
        if (matched == 0) {
            throw new LoadFailure("notFound", "Not found: URI " + uri);
        }
    }

    /** The JSON value of a line, or null when the line is not JSON. */
    private static JsonElement parse(String line) {
        try {
            return JsonParser.parseString(line);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Null when the row fits the fields, else what is wrong with it. */
    private static String checkFields(JsonObject row, List<TableFieldSchema> fields) {
        // An unknown key always fails the row, because the load's ignoreUnknownValues is not read;
        // BigQuery drops such keys when that option is set.
        for (String name : row.keySet()) {
            if (fields.stream().noneMatch(field -> field.getName().equalsIgnoreCase(name))) {
                return "No such field: " + name;
            }
        }
        for (TableFieldSchema field : fields) {
            JsonElement value = row.get(field.getName());
            if (value == null || value.isJsonNull()) {
                if ("REQUIRED".equals(field.getMode())) {
                    return "Missing required field: " + field.getName();
                }
                continue;
            }
            List<JsonElement> values = new ArrayList<>();
            if ("REPEATED".equals(field.getMode())) {
                if (!value.isJsonArray()) {
                    return "Array specified for non-repeated field " + field.getName();
                }
                value.getAsJsonArray().forEach(values::add);
            } else {
                values.add(value);
            }
            for (JsonElement element : values) {
                String error = checkValue(field, element);
                if (error != null) {
                    return error;
                }
            }
        }
        return null;
    }

    private static String checkTypes(List<TableFieldSchema> fields) {
        for (TableFieldSchema field : fields == null ? List.<TableFieldSchema>of() : fields) {
            String invalid = TYPES.contains(field.getType().toUpperCase()) ? checkTypes(field.getFields())
                    : "Invalid value for type: " + field.getType() + " is not a valid value";
            if (invalid != null) {
                return invalid;
            }
        }
        return null;
    }

    private static String checkValue(TableFieldSchema field, JsonElement value) {
        String type = field.getType().toUpperCase();
        if ("RECORD".equals(type) || "STRUCT".equals(type)) {
            return value.isJsonObject() ? checkFields(value.getAsJsonObject(), field.getFields())
                    : "Cannot convert value to record: " + field.getName();
        }
        if (!value.isJsonPrimitive()) {
            return "Cannot convert non-scalar value to " + type + " for field " + field.getName();
        }
        String text = value.getAsString();
        try {
            switch (type) {
                case "INTEGER":
                case "INT64":
                    new BigDecimal(text).longValueExact();
                    break;
                case "FLOAT":
                case "FLOAT64":
                    Double.parseDouble(text);
                    break;
                case "NUMERIC":
                case "BIGNUMERIC":
                    new BigDecimal(text);
                    break;
                case "BOOLEAN":
                case "BOOL":
                    if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                        throw new IllegalArgumentException(text);
                    }
                    break;
                case "BYTES":
                    Base64.getDecoder().decode(text);
                    break;
                case "DATE":
                    LocalDate.parse(text);
                    break;
                case "TIMESTAMP":
                case "DATETIME":
                    LocalDateTime.parse(text.replaceAll("(Z|[+-]\\d\\d:?\\d\\d| UTC)$", ""), TIMESTAMP);
                    break;
                // STRING, TIME, GEOGRAPHY and JSON values are accepted here without checks, though
                // BigQuery rejects values it cannot parse as TIME, GEOGRAPHY or JSON.
                default:
                    break;
            }
        } catch (RuntimeException e) {
            return "Could not parse '" + text + "' as " + type + " for field " + field.getName();
        }
        return null;
    }

    private static boolean hasRows(File dataDir) {
        File[] files = dataDir.listFiles();
        return files != null && files.length > 0;
    }

    private static void deleteRows(File dataDir) throws IOException {
        File[] files = dataDir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Files.delete(file.toPath());
        }
    }

    private File datasetFile(String project, String dataset) {
        return new File(root, project + "/" + dataset + "/dataset.json");
    }

    private File tableFile(String project, String dataset, String table) {
        return new File(root, project + "/" + dataset + "/" + table + ".json");
    }

    private static <T> T read(File file, Class<T> type, String what) throws IOException {
        if (!file.exists()) {
            throw new BigQueryException(404, "Not found: " + what);
        }
        return JSON.fromString(Files.readString(file.toPath()), type);
    }

    private static void write(File file, Object model) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), JSON.toPrettyString(model));
    }

    private static class LoadFailure extends Exception {
        private final String reason;
        private final List<ErrorProto> rowErrors;

        LoadFailure(String reason, String message) {
            this(reason, message, List.of());
        }

        LoadFailure(String reason, String message, List<ErrorProto> rowErrors) {
            super(message);
            this.reason = reason;
            this.rowErrors = rowErrors;
        }
    }
}
