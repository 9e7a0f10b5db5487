/*
 * Example loader for runs here (not part of the product): puts the metadata documents of a JSON
 * file ({"collection": [documents]}, extended JSON) into the configured MongoDB store, replacing
 * documents with the same _id, then runs the statements of HiveQL scripts (split on ';').
 * Usage: LoadExample <documents.json> [<script.hql> ...], or LoadExample --print <collection> to
 * print the documents of a collection.
 */
package stubs.example;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import milerix.tools.config.IWConf;
import milerix.tools.hive.HiveUtils;

public class LoadExample {

    public static void main(String[] args) throws Exception {
        IWConf conf = IWConf.getConfig();
        try (MongoClient client = new MongoClient(new MongoClientURI(conf.get("mongo_uri", "mongodb://localhost:27017")))) {
            DB db = client.getDB(conf.get("mongo_db", "milerix"));
            if ("--print".equals(args[0])) {
                db.getCollection(args[1]).find().forEach(System.out::println);
                System.exit(0);
            }
            BasicDBObject collections = BasicDBObject.parse(Files.readString(Paths.get(args[0])));
            for (String collection : collections.keySet()) {
                for (Object document : (List<?>) collections.get(collection)) {
                    db.getCollection(collection).save((DBObject) document);
                }
            }
        }
        for (String script : Arrays.asList(args).subList(1, args.length)) {
            List<String> statements = Arrays.stream(Files.readString(Paths.get(script)).split(";"))
                    .map(String::trim).filter(statement -> !statement.isEmpty()).collect(Collectors.toList());
            HiveUtils.execStmts("example", "load", statements);
        }
        System.exit(0);
    }
}
