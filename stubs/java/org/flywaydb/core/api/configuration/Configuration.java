/*
 * Stand-in for the host program's API: the configuration the plug-ins read (see README, stubs/).
 */
package org.flywaydb.core.api.configuration;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;
import javax.sql.DataSource;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.Location;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.internal.configuration.models.ConfigurationModel;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerMode;
import org.flywaydb.core.internal.database.DatabaseType;
import org.flywaydb.core.internal.plugin.PluginRegister;

public interface Configuration {
    PluginRegister getPluginRegister();

    ProgressLogger createProgress(String operationName);

    ConfigurationModel getModernConfig();

    String getCurrentEnvironmentName();

    /** Resolves (and, by mode, provisions) the named environment; null for an unknown name. */
    ResolvedEnvironment getResolvedEnvironment(String environmentName, ProvisionerMode mode, ProgressLogger progress);

    /** A DataSource on the current environment, or null when it has no url. */
    DataSource getDataSource();

    DatabaseType getDatabaseType();

    String getUrl();

    String getUser();

    String getPassword();

    String[] getSchemas();

    String getDefaultSchema();

    String getTable();

    Charset getEncoding();

    Location[] getLocations();

    Map<String, String> getPlaceholders();

    String getSqlMigrationPrefix();

    String getRepeatableSqlMigrationPrefix();

    String getSqlMigrationSeparator();

    String[] getSqlMigrationSuffixes();

    MigrationVersion getTarget();

    MigrationVersion getBaselineVersion();

    String getBaselineDescription();

    String[] getIgnoreMigrationPatterns();

    OutputStream getDryRunOutput();

    String getWorkingDirectory();

    boolean isBatch();

    boolean isExecuteInTransaction();

    boolean isMixed();

    boolean isStream();
}
