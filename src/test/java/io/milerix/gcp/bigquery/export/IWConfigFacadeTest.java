package io.milerix.gcp.bigquery.export;

import static io.milerix.gcp.bigquery.StandIns.job;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import io.milerix.gcp.bigquery.StandIns;

import java.util.Map;

import org.bson.types.ObjectId;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class IWConfigFacadeTest {
    private static final String TABLE_LEVEL = "{key: 'bq_col_overrides', value: 'c:-:FLOAT'}";
    private static final String SOURCE_LEVEL = "{key: 'bq_col_overrides', value: 'b:-:INTEGER,c:-:INTEGER'}";

    @BeforeClass
    public static void start() throws Exception {
        StandIns.start();
    }

    @After
    public void resetSettings() {
        System.clearProperty("bq_col_overrides");
    }

    @Test
    public void overridesMergeAdminThenSourceThenTableLevelForSourceJobsOnly() {
        // Spaces around names and the separator are expected to be trimmed, so " b " still
        // overrides the key b.
        System.setProperty("bq_col_overrides", "a:-:STRING, b :-: STRING,c:-:STRING");
        String tableId = new ObjectId().toString();
        IWConfigFacade facade = new IWConfigFacade();

        // For a job of entity type source, the table level wins, giving c FLOAT. For entity type
        // table, the table-level entry is not applied, and the source level gives c INTEGER.
        assertEquals(Map.of("a", "STRING", "b", "INTEGER", "c", "FLOAT"), facade.fetchMergedOverrides(
                job(tableId, "source", TABLE_LEVEL, SOURCE_LEVEL), "bq_col_overrides", tableId));
        assertEquals(Map.of("a", "STRING", "b", "INTEGER", "c", "INTEGER"), facade.fetchMergedOverrides(
                job(tableId, "table", TABLE_LEVEL, SOURCE_LEVEL), "bq_col_overrides", tableId));
    }

    @Test
    public void overridesNeedTheJobDocument() {
        assertThrows(NullPointerException.class, () -> new IWConfigFacade()
                .fetchMergedOverrides(new ObjectId().toString(), "bq_col_overrides", new ObjectId().toString()));
    }
}
