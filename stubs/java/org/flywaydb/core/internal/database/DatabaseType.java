/*
 * Stand-in for the host program's API: a kind of database, chosen by JDBC URL. Besides the members
 * the plug-ins call, it holds the few dialect points the stand-in's database classes need
 * (identifier quoting, current schema, clean); the defaults are plain JDBC.
 */
package org.flywaydb.core.internal.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.callback.CallbackExecutor;
import org.flywaydb.core.internal.database.base.Database;
import org.flywaydb.core.internal.jdbc.JdbcConnectionFactory;
import org.flywaydb.core.internal.jdbc.JdbcTemplate;
import org.flywaydb.core.internal.jdbc.StatementInterceptor;
import org.flywaydb.core.internal.parser.ParsingContext;
import org.flywaydb.core.internal.sqlscript.SqlScriptExecutorFactory;
import org.flywaydb.core.internal.sqlscript.SqlScriptFactory;

public abstract class DatabaseType {
    public abstract String getName();

    /** Engine names, e.g. "postgresql", "mysql". */
    public abstract List<String> getSupportedEngines();

    public abstract boolean handlesJDBCUrl(String url);

    /** The database; its connection opens on first use. */
    public Database<?> createDatabase(Configuration configuration, JdbcConnectionFactory jdbcConnectionFactory,
                                      StatementInterceptor statementInterceptor) {
        return new Database<>(this, jdbcConnectionFactory);
    }

    public SqlScriptExecutorFactory createSqlScriptExecutorFactory(JdbcConnectionFactory jdbcConnectionFactory,
                                                                   CallbackExecutor callbackExecutor,
                                                                   StatementInterceptor statementInterceptor) {
        return new SqlScriptExecutorFactory();
    }

    public SqlScriptFactory createSqlScriptFactory(Configuration configuration, ParsingContext parsingContext) {
        return new SqlScriptFactory(this, configuration, parsingContext);
    }

    public String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    public String getCurrentSchema(Connection connection) throws SQLException {
        return connection.getSchema();
    }

    public void setCurrentSchema(Connection connection, String schema) throws SQLException {
        connection.setSchema(schema);
    }

    /** Drops every object in the schema. */
    public void cleanSchema(JdbcTemplate jdbcTemplate, String schema) throws SQLException {
        throw new FlywayException("clean is not supported for " + getName() + " by the stand-in");
    }

    /** Whether DDL can be rolled back, so a failed migration leaves nothing behind. */
    public boolean supportsDdlTransactions() {
        return false;
    }

    @Override
    public String toString() {
        return getName();
    }
}
