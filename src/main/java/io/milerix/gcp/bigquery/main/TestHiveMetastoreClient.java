/*
 * Standalone connectivity check: builds a default HiveConf and prints its properties, opens a
 * metastore client and prints every database name, then closes the client whether or not the calls
 * succeeded.
 */
package io.milerix.gcp.bigquery.main;

import io.milerix.gcp.bigquery.exception.BigQueryExportException;

import java.util.List;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;

public class TestHiveMetastoreClient {

    public static void main(String[] args) {
        HiveConf hiveConf = new HiveConf();
        System.out.println("HIVE CONF PROPS: "+hiveConf.getAllProperties());
        HiveMetaStoreClient metaStoreClient = null;
        try {
            metaStoreClient = new HiveMetaStoreClient(hiveConf);
            List<String> allDatabases = metaStoreClient.getAllDatabases();
            System.out.println("List all dbs:");
            for(String db : allDatabases){
                // Names are printed on one line, each preceded by a comma, with no trailing
                // newline.
                System.out.print("," + db);
            }
        } catch (Exception e){
            System.out.println(hiveConf);
            e.printStackTrace();
            // The failure is printed first, then rethrown wrapped in BigQueryExportException so
            // that main ends abnormally; the finally block still closes any client that was
            // opened.
            throw new BigQueryExportException("Could not connect to hive metastore", e);
        } finally {
            if (metaStoreClient != null) {
                metaStoreClient.close();
            }
        }

    }

}
