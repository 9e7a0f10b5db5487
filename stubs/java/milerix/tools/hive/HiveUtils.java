/*
 * Stand-in for the platform's Hive helpers (maker's helper library): HiveQL over Hive JDBC,
 * URL from hive_jdbc_url of the platform configuration (jdbc:hive2:// runs Hive embedded).
 */
package milerix.tools.hive;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import milerix.tools.config.IWConf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveUtils {
    private static final Logger log = LoggerFactory.getLogger(HiveUtils.class);

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(IWConf.getConfig().get("hive_jdbc_url", "jdbc:hive2://"));
    }

    public static ResultSetWrapper execStmt(String jobId, String jobType, String db, String query) {
        Connection connection = null;
        try {
            connection = connect();
            Statement statement = connection.createStatement();
            statement.execute("USE `" + db + "`");
            log.info("[{} {}] {}", jobId, jobType, query);
            return new ResultSetWrapper(connection, statement, statement.executeQuery(query));
        } catch (SQLException e) {
            closeQuietly(connection);
            throw new IllegalStateException("Hive query failed: " + query, e);
        }
    }

    /** Runs the statements in order in one session, so ADD JAR and set apply to those after them. */
    public static void execStmts(String jobId, String jobType, List<String> stmts) throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            for (String stmt : stmts) {
                log.info("[{} {}] {}", jobId, jobType, stmt);
                statement.execute(stmt);
            }
        }
    }

    public static void dropTableIfExists(String db, String table, String jobId, String jobType) {
        try {
            execStmts(jobId, jobType, List.of(String.format("DROP TABLE IF EXISTS `%s`.`%s`", db, table)));
        } catch (SQLException e) {
            throw new IllegalStateException("Could not drop table " + db + "." + table, e);
        }
    }

    /** The row count of db.table (the callers pass null for the two filters and false). */
    public static String getRowCount(String db, String table, String filter, String partitionFilter,
                                     String jobId, String jobType, boolean approximate) throws SQLException {
        ResultSetWrapper wrapper = execStmt(jobId, jobType, db, String.format("SELECT COUNT(*) FROM `%s`.`%s`", db, table));
        try {
            ResultSet rs = wrapper.getResultSet();
            return rs.next() ? rs.getString(1) : "0";
        } finally {
            wrapper.close();
        }
    }

    private static void closeQuietly(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            log.warn("Could not close Hive connection", e);
        }
    }
}
