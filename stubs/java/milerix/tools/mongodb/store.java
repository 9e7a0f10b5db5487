/*
 * Stand-in for the platform's MongoDB store (maker's helper library), over mongo-java-driver.
 * "" means the configured store: mongo_uri and mongo_db of the platform configuration.
 */
package milerix.tools.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import milerix.tools.config.IWConf;

public class store {
    private static final Map<String, MongoClient> CLIENTS = new ConcurrentHashMap<>();

    private final DB db;

    public store(String uri) {
        IWConf conf = IWConf.getConfig();
        String mongoUri = uri == null || uri.isEmpty() ? conf.get("mongo_uri", "mongodb://localhost:27017") : uri;
        this.db = CLIENTS.computeIfAbsent(mongoUri, u -> new MongoClient(new MongoClientURI(u)))
                .getDB(conf.get("mongo_db", "milerix"));
    }

    /** Sets the given fields on the document matching query, creating it when none matches. */
    public void update(String collection, DBObject fields, DBObject query) {
        db.getCollection(collection).update(query, new BasicDBObject("$set", fields), true, false);
    }

    public static DBObject findOne(String collection, DBObject query) {
        return new store("").db.getCollection(collection).findOne(query);
    }
}
