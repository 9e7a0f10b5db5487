package io.milerix.gcp.bigquery;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import milerix.tools.hive.HiveUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.hive.hcatalog.data.JsonSerDe;
import org.bson.types.ObjectId;

/**
 * Test helper: the MongoDB stand-in in process (the platform settings point at it), metadata
 * documents, HiveQL on the embedded Hive, and reads of the BigQuery and Cloud Storage stand-ins.
 */
public final class StandIns {
    public static final String PROJECT = "test-project";
    public static final String STAGING = "gs://test-bucket/staging";
    public static final File BIGQUERY = new File("target/standin/bigquery/" + PROJECT);
    private static DB db;

    public static synchronized void start() throws IOException {
        if (db == null) {
            MongoServer server = new MongoServer(new MemoryBackend());
            String uri = "mongodb://localhost:" + server.bind().getPort();
            System.setProperty("mongo_uri", uri);
            db = new MongoClient(new MongoClientURI(uri)).getDB("milerix");
            FileUtils.deleteDirectory(BIGQUERY);
        }
    }

    /** Saves a tables document (extended JSON, without _id) and returns its id. */
    public static String table(String json) {
        BasicDBObject table = BasicDBObject.parse(json);
        table.put("_id", new ObjectId());
        db.getCollection("tables").save(table);
        return table.get("_id").toString();
    }

    /** Saves a jobs document naming the table with the Hive aux jar and the given entity configs. */
    public static String job(String tableId, String entityType, String tableConfigs, String sourceConfigs) {
        String jar = JsonSerDe.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        String json = String.format("{entityType: '%s', params: {entity_configs: [%s], tables: [{_id: {$oid: '%s'},"
                + " entity_configs: [{key: 'bq_hive_aux_jars', value: '%s'}%s]}]}}",
                entityType, sourceConfigs, tableId, jar, tableConfigs.isEmpty() ? "" : ", " + tableConfigs);
        BasicDBObject job = BasicDBObject.parse(json);
        job.put("_id", new ObjectId());
        db.getCollection("jobs").save(job);
        return job.get("_id").toString();
    }

    public static BasicDBObject exported(String tableId) {
        return (BasicDBObject) db.getCollection("tables_export").findOne(new BasicDBObject("_id", new ObjectId(tableId)));
    }

    public static void hive(String... statements) throws Exception {
        HiveUtils.execStmts("test", "test", Arrays.asList(statements));
    }

    /** Rows the BigQuery stand-in keeps for a partition (yyyyMMdd or __UNPARTITIONED__), sorted. */
    public static List<String> rows(String dataset, String table, String partition) throws IOException {
        File file = new File(BIGQUERY, dataset + "/" + table + "/" + partition + ".json");
        List<String> rows = file.exists() ? Files.readAllLines(file.toPath()) : Collections.emptyList();
        return rows.stream().sorted().collect(Collectors.toList());
    }

    /** The partitions (yyyyMMdd or __UNPARTITIONED__) that hold rows of a table, sorted. */
    public static List<String> partitions(String dataset, String table) {
        String[] names = new File(BIGQUERY, dataset + "/" + table).list();
        return names == null ? Collections.emptyList() : Arrays.stream(names).map(name -> name.replace(".json", "")).sorted().collect(Collectors.toList());
    }

    /** The local folder of the Cloud Storage stand-in behind the staging path of a table and job. */
    public static File staging(String tableId, String jobId) {
        return new File("target/standin/gs/test-bucket/staging/milerix/iw_bq_load/" + tableId + "/" + jobId);
    }
}
