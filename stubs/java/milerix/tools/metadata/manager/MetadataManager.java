/*
 * Stand-in for the platform's metadata lookups (maker's helper library), in the configured store.
 */
package milerix.tools.metadata.manager;

import com.mongodb.BasicDBObject;

import milerix.tools.mongodb.store;

import org.bson.types.ObjectId;

public class MetadataManager {

    /** The document whose _id is id (an ObjectId when id is one), or null when there is none. */
    public static BasicDBObject findById(String id, String collection) {
        Object key = ObjectId.isValid(id) ? new ObjectId(id) : id;
        return (BasicDBObject) store.findOne(collection, new BasicDBObject("_id", key));
    }
}
