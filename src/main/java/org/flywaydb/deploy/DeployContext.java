/*
 * Wraps a configuration and database as the executor Context passed to SQL script execution.
 */
package org.flywaydb.deploy;

import java.sql.Connection;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.executor.Context;
import org.flywaydb.core.internal.database.base.Database;

record DeployContext(
        Configuration configuration,
        Database<?> database)
        implements Context {


    @Override
    public Configuration getConfiguration() {
        return this.configuration;
    }

    @Override
    public Connection getConnection() {
        // Looks up the database's migration connection on every call and returns the raw JDBC
        // connection beneath it.
        return this.database.getMigrationConnection().getJdbcConnection();
    }
}
