/*
 * Stand-in (maker's helper library): a query's result set with the statement and connection
 * it needs, all closed together.
 */
package milerix.tools.hive;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ResultSetWrapper {
    private final Connection connection;
    private final Statement statement;
    private final ResultSet resultSet;

    ResultSetWrapper(Connection connection, Statement statement, ResultSet resultSet) {
        this.connection = connection;
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public void close() throws SQLException {
        try (Connection c = connection; Statement s = statement; ResultSet r = resultSet) {
            // closed in reverse order by try-with-resources
        }
    }
}
