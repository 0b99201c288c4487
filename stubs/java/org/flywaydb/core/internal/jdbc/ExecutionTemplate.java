/* Stand-in for the host program's API: runs a unit of work in one transaction on a connection. */
package org.flywaydb.core.internal.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import org.flywaydb.core.api.FlywayException;

public class ExecutionTemplate {
    private final Connection connection;

    public ExecutionTemplate(Connection connection) {
        this.connection = connection;
    }

    /** Commits when the callable returns, rolls back when it throws. */
    public <T> T execute(Callable<T> callable) throws SQLException {
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            T result = callable.call();
            connection.commit();
            return result;
        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException rollbackFailure) {
                e.addSuppressed(rollbackFailure);
            }
            if (e instanceof SQLException sqlException) {
                throw sqlException;
            }
            if (e instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new FlywayException("Error in transaction: " + e.getMessage(), e);
        } finally {
            connection.setAutoCommit(autoCommit);
        }
    }
}
