/*
 * Stand-in for the BigQuery service: hands the real BigQuery client an in-process RPC layer
 * (LocalBigQueryRpc). Found by ServiceLoader through
 * META-INF/services/com.google.cloud.bigquery.spi.BigQueryRpcFactory.
 */
package stubs.bigquery;

import com.google.cloud.ServiceRpc;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.spi.BigQueryRpcFactory;

public class LocalBigQueryRpcFactory implements BigQueryRpcFactory {
    @Override
    public ServiceRpc create(BigQueryOptions options) {
        return new LocalBigQueryRpc(options);
    }
}
