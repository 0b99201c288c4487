/*
 * Stand-in for the host program's API: runs a script's statements one by one on the context's
 * connection and collects what each gave. The batch flag makes no difference in the stand-in.
 */
package org.flywaydb.core.internal.resolver.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.flywaydb.core.api.executor.Context;
import org.flywaydb.core.internal.jdbc.Result;
import org.flywaydb.core.internal.jdbc.Results;
import org.flywaydb.core.internal.sqlscript.SqlScript;
import org.flywaydb.core.internal.sqlscript.SqlScriptExecutorFactory;

public class SqlMigrationExecutor {
    private final SqlScript sqlScript;

    /**
     * The factory and undo arguments are ignored here; Flyway creates a script executor from the
     * factory and runs the statements through it.
     */
    public SqlMigrationExecutor(SqlScriptExecutorFactory sqlScriptExecutorFactory, SqlScript sqlScript,
                                boolean undo, boolean batch) {
        this.sqlScript = sqlScript;
    }

    /** False when transactions are turned off or the script holds a statement that cannot run in one. */
    public boolean canExecuteInTransaction() {
        return sqlScript.executeInTransaction();
    }

    /** One Results per statement; a failing statement throws, naming its line and text. */
    public List<Results> execute(Context context) throws SQLException {
        Connection connection = context.getConnection();
        List<Results> results = new ArrayList<>();
        for (SqlScript.Statement statement : sqlScript.getStatements()) {
            try {
                results.add(new Results(execute(connection, statement.sql())));
            } catch (SQLException e) {
                throw new SQLException("Error executing statement at line " + statement.line() + " of "
                                       + sqlScript.getName() + ": " + e.getMessage() + "\nStatement: " + statement.sql(),
                                       e.getSQLState(), e.getErrorCode(), e);
            }
        }
        return results;
    }

    private static List<Result> execute(Connection connection, String sql) throws SQLException {
        List<Result> results = new ArrayList<>();
        try (Statement statement = connection.createStatement()) {
            boolean isResultSet = statement.execute(sql);
            while (true) {
                if (isResultSet) {
                    try (ResultSet resultSet = statement.getResultSet()) {
                        results.add(read(resultSet, sql));
                    }
                } else {
                    long updateCount = statement.getUpdateCount();
                    if (updateCount == -1) {
                        break;
                    }
                    results.add(new Result(updateCount, null, null, sql));
                }
                isResultSet = statement.getMoreResults();
            }
        }
        return results;
    }

    private static Result read(ResultSet resultSet, String sql) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        List<String> columns = new ArrayList<>();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            columns.add(metaData.getColumnLabel(i));
        }
        List<List<String>> rows = new ArrayList<>();
        while (resultSet.next()) {
            List<String> row = new ArrayList<>();
            for (int i = 1; i <= columns.size(); i++) {
                row.add(resultSet.getString(i));
            }
            rows.add(row);
        }
        return new Result(-1, columns, rows, sql);
    }
}
