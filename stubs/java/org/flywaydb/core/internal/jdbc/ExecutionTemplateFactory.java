/* Stand-in for the host program's API: hands out the transactional execution template. */
package org.flywaydb.core.internal.jdbc;

import java.sql.Connection;
import org.flywaydb.core.internal.database.base.Database;

public final class ExecutionTemplateFactory {
    private ExecutionTemplateFactory() {
    }

    public static ExecutionTemplate createExecutionTemplate(Connection connection, Database<?> database) {
        return new ExecutionTemplate(connection);
    }
}
