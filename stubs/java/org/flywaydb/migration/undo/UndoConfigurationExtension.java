/* Stand-in for the host program's API: the undoSqlMigrationPrefix setting (root key, default "U"). */
package org.flywaydb.migration.undo;

import org.flywaydb.core.extensibility.ConfigurationExtension;

public class UndoConfigurationExtension implements ConfigurationExtension {
    private String undoSqlMigrationPrefix = "U";

    public String getUndoSqlMigrationPrefix() {
        return undoSqlMigrationPrefix;
    }

    public void setUndoSqlMigrationPrefix(String undoSqlMigrationPrefix) {
        this.undoSqlMigrationPrefix = undoSqlMigrationPrefix;
    }

    @Override
    public String getNamespace() {
        return "";
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        // No environment variable ever maps to a setting here, whereas Flyway itself accepts
        // FLYWAY_UNDO_SQL_MIGRATION_PREFIX for this prefix.
        return null;
    }
}
