/* Stand-in for the host program's API: a script split into statements. */
package org.flywaydb.core.internal.sqlscript;

import java.util.List;

public class SqlScript {
    /** One statement, with the line it starts on and whether it may run inside a transaction. */
    public record Statement(int line, String sql, boolean transactional) {
    }

    private final String name;
    private final List<Statement> statements;
    private final boolean executeInTransaction;

    public SqlScript(String name, List<Statement> statements, boolean executeInTransaction) {
        this.name = name;
        this.statements = statements;
        this.executeInTransaction = executeInTransaction;
    }

    public String getName() {
        return name;
    }

    public List<Statement> getStatements() {
        return statements;
    }

    public boolean executeInTransaction() {
        return executeInTransaction;
    }
}
