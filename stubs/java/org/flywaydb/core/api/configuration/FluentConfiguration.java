/* Stand-in for the host program's API: a chained builder over a ClassicConfiguration; load() makes a Flyway. */
package org.flywaydb.core.api.configuration;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;
import javax.sql.DataSource;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.Location;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.internal.configuration.models.ConfigurationModel;
import org.flywaydb.core.internal.configuration.models.EnvironmentModel;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerMode;
import org.flywaydb.core.internal.database.DatabaseType;
import org.flywaydb.core.internal.plugin.PluginRegister;

public class FluentConfiguration implements Configuration {
    private ClassicConfiguration config = new ClassicConfiguration();

    ClassicConfiguration getClassicConfiguration() {
        return config;
    }

    public Flyway load() {
        return new Flyway(this);
    }

    /** Copies every setting of the given configuration (see the ClassicConfiguration copy constructor). */
    public FluentConfiguration configuration(Configuration configuration) {
        config = new ClassicConfiguration(configuration);
        return this;
    }

    public FluentConfiguration environment(String environment) {
        config.setEnvironment(environment);
        return this;
    }

    public FluentConfiguration provisionMode(ProvisionerMode mode) {
        config.setProvisionMode(mode);
        return this;
    }

    /** The same as provisionMode. */
    public FluentConfiguration environmentProvisionMode(ProvisionerMode mode) {
        return provisionMode(mode);
    }

    public FluentConfiguration allEnvironments(Map<String, EnvironmentModel> environments) {
        config.setAllEnvironments(environments);
        return this;
    }

    public FluentConfiguration clearCachedResolvedEnvironment(String environmentName) {
        config.clearCachedResolvedEnvironment(environmentName);
        return this;
    }

    public FluentConfiguration executeInTransaction(boolean executeInTransaction) {
        config.setExecuteInTransaction(executeInTransaction);
        return this;
    }

    public FluentConfiguration target(MigrationVersion target) {
        config.setTarget(target);
        return this;
    }

    public FluentConfiguration ignoreMigrationPatterns(String... patterns) {
        config.setIgnoreMigrationPatterns(patterns);
        return this;
    }

    public FluentConfiguration dryRunOutput(OutputStream dryRunOutput) {
        config.setDryRunOutput(dryRunOutput);
        return this;
    }

    @Override
    public PluginRegister getPluginRegister() {
        return config.getPluginRegister();
    }

    @Override
    public ProgressLogger createProgress(String operationName) {
        return config.createProgress(operationName);
    }

    @Override
    public ConfigurationModel getModernConfig() {
        return config.getModernConfig();
    }

    @Override
    public String getCurrentEnvironmentName() {
        return config.getCurrentEnvironmentName();
    }

    @Override
    public ResolvedEnvironment getResolvedEnvironment(String environmentName, ProvisionerMode mode, ProgressLogger progress) {
        return config.getResolvedEnvironment(environmentName, mode, progress);
    }

    @Override
    public DataSource getDataSource() {
        return config.getDataSource();
    }

    @Override
    public DatabaseType getDatabaseType() {
        return config.getDatabaseType();
    }

    @Override
    public String getUrl() {
        return config.getUrl();
    }

    @Override
    public String getUser() {
        return config.getUser();
    }

    @Override
    public String getPassword() {
        return config.getPassword();
    }

    @Override
    public String[] getSchemas() {
        return config.getSchemas();
    }

    @Override
    public String getDefaultSchema() {
        return config.getDefaultSchema();
    }

    @Override
    public String getTable() {
        return config.getTable();
    }

    @Override
    public Charset getEncoding() {
        return config.getEncoding();
    }

    @Override
    public Location[] getLocations() {
        return config.getLocations();
    }

    @Override
    public Map<String, String> getPlaceholders() {
        return config.getPlaceholders();
    }

    @Override
    public String getSqlMigrationPrefix() {
        return config.getSqlMigrationPrefix();
    }

    @Override
    public String getRepeatableSqlMigrationPrefix() {
        return config.getRepeatableSqlMigrationPrefix();
    }

    @Override
    public String getSqlMigrationSeparator() {
        return config.getSqlMigrationSeparator();
    }

    @Override
    public String[] getSqlMigrationSuffixes() {
        return config.getSqlMigrationSuffixes();
    }

    @Override
    public MigrationVersion getTarget() {
        return config.getTarget();
    }

    @Override
    public MigrationVersion getBaselineVersion() {
        return config.getBaselineVersion();
    }

    @Override
    public String getBaselineDescription() {
        return config.getBaselineDescription();
    }

    @Override
    public String[] getIgnoreMigrationPatterns() {
        return config.getIgnoreMigrationPatterns();
    }

    @Override
    public OutputStream getDryRunOutput() {
        return config.getDryRunOutput();
    }

    @Override
    public String getWorkingDirectory() {
        return config.getWorkingDirectory();
    }

    @Override
    public boolean isBatch() {
        return config.isBatch();
    }

    @Override
    public boolean isExecuteInTransaction() {
        return config.isExecuteInTransaction();
    }

    @Override
    public boolean isMixed() {
        return config.isMixed();
    }

    @Override
    public boolean isStream() {
        return config.isStream();
    }
}
