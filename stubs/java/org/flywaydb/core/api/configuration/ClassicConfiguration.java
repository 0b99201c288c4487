/*
 * Stand-in for the host program's API: the mutable configuration bean. The url, user, password and
 * schemas come from the current environment, resolved (and, by the provision mode, provisioned) on
 * first use and cached per environment name.
 */
package org.flywaydb.core.api.configuration;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.sql.DataSource;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.ProgressLoggerConsole;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.Location;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.internal.configuration.DriverDataSource;
import org.flywaydb.core.internal.configuration.models.ConfigurationModel;
import org.flywaydb.core.internal.configuration.models.EnvironmentModel;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.EnvironmentProvisioner;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContextImpl;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerMode;
import org.flywaydb.core.internal.database.DatabaseType;
import org.flywaydb.core.internal.database.DatabaseTypeRegister;
import org.flywaydb.core.internal.plugin.PluginRegister;

public class ClassicConfiguration implements Configuration {
    public static final String DEFAULT_ENVIRONMENT = "default";

    private PluginRegister pluginRegister;
    private ConfigurationModel modernConfig = new ConfigurationModel();
    private String environment;
    private ProvisionerMode provisionMode = ProvisionerMode.Provision;
    private Map<String, ResolvedEnvironment> resolvedEnvironments = new HashMap<>();
    private final Set<String> resolving = new HashSet<>();
    private String defaultSchema;
    private String table = "flyway_schema_history";
    private Charset encoding = StandardCharsets.UTF_8;
    private Location[] locations;
    private Map<String, String> placeholders = new LinkedHashMap<>();
    private String sqlMigrationPrefix = "V";
    private String repeatableSqlMigrationPrefix = "R";
    private String sqlMigrationSeparator = "__";
    private String[] sqlMigrationSuffixes = {".sql"};
    private MigrationVersion target;
    private MigrationVersion baselineVersion;
    /**
     * The default description in this stub is "<< Baseline >>", whereas Flyway's own default
     * baseline description is "<< Flyway Baseline >>".
     */
    private String baselineDescription = "<< Baseline >>";
    /**
     * Nothing is ignored by default in this stub, whereas Flyway defaults ignoreMigrationPatterns
     * to "*:future".
     */
    private String[] ignoreMigrationPatterns = {};
    private OutputStream dryRunOutput;
    private String workingDirectory;
    private boolean batch;
    private boolean executeInTransaction = true;
    private boolean mixed;
    private boolean stream;

    public ClassicConfiguration() {
    }

    public ClassicConfiguration(PluginRegister pluginRegister) {
        this.pluginRegister = pluginRegister;
    }

    /**
     * A copy of every setting: environments (as new models), resolved environments cached so far,
     * and the same plug-in register (so the plug-ins' bound values are shared).
     */
    public ClassicConfiguration(Configuration other) {
        if (other instanceof FluentConfiguration fluent) {
            other = fluent.getClassicConfiguration();
        }
        if (other instanceof ClassicConfiguration c) {
            pluginRegister = c.pluginRegister;
            modernConfig = c.modernConfig.copy();
            environment = c.environment;
            provisionMode = c.provisionMode;
            resolvedEnvironments = new HashMap<>(c.resolvedEnvironments);
            defaultSchema = c.defaultSchema;
            locations = c.locations;
        } else {
            pluginRegister = other.getPluginRegister();
            modernConfig = other.getModernConfig().copy();
            environment = other.getCurrentEnvironmentName();
            defaultSchema = other.getDefaultSchema();
            locations = other.getLocations();
        }
        table = other.getTable();
        encoding = other.getEncoding();
        placeholders = new LinkedHashMap<>(other.getPlaceholders());
        sqlMigrationPrefix = other.getSqlMigrationPrefix();
        repeatableSqlMigrationPrefix = other.getRepeatableSqlMigrationPrefix();
        sqlMigrationSeparator = other.getSqlMigrationSeparator();
        sqlMigrationSuffixes = other.getSqlMigrationSuffixes();
        target = other.getTarget();
        baselineVersion = other.getBaselineVersion();
        baselineDescription = other.getBaselineDescription();
        ignoreMigrationPatterns = other.getIgnoreMigrationPatterns();
        dryRunOutput = other.getDryRunOutput();
        workingDirectory = other.getWorkingDirectory();
        batch = other.isBatch();
        executeInTransaction = other.isExecuteInTransaction();
        mixed = other.isMixed();
        stream = other.isStream();
    }

    @Override
    public synchronized PluginRegister getPluginRegister() {
        if (pluginRegister == null) {
            pluginRegister = new PluginRegister();
        }
        return pluginRegister;
    }

    @Override
    public ProgressLogger createProgress(String operationName) {
        return new ProgressLoggerConsole(operationName);
    }

    @Override
    public ConfigurationModel getModernConfig() {
        return modernConfig;
    }

    @Override
    public String getCurrentEnvironmentName() {
        return environment == null ? DEFAULT_ENVIRONMENT : environment;
    }

    @Override
    public synchronized ResolvedEnvironment getResolvedEnvironment(String environmentName, ProvisionerMode mode, ProgressLogger progress) {
        ResolvedEnvironment cached = resolvedEnvironments.get(environmentName);
        if (cached != null) {
            return cached;
        }
        EnvironmentModel model = environmentName == null ? null : modernConfig.getEnvironments().get(environmentName);
        if (model == null) {
            return null;
        }
        if (progress == null) {
            progress = createProgress("environment");
        }
        // A provisioner hook that reads this environment while it is being provisioned gets its
        // values unprovisioned (and uncached), so provisioning is never re-entered.
        boolean reentrant = resolving.contains(environmentName);
        boolean provision = !reentrant && model.getProvisioner() != null
                && (mode == ProvisionerMode.Provision || mode == ProvisionerMode.Reprovision);
        if (provision) {
            resolving.add(environmentName);
        }
        try {
            PropertyResolverContext context = new PropertyResolverContextImpl(this, environmentName, model);
            EnvironmentProvisioner provisioner = provision ? findProvisioner(model.getProvisioner(), environmentName) : null;
            if (provisioner != null) {
                if (mode == ProvisionerMode.Provision) {
                    provisioner.preProvision(context, progress);
                } else {
                    provisioner.preReprovision(context, progress);
                }
            }
            ResolvedEnvironment resolved = new ResolvedEnvironment(
                    context.resolveValue(model.getUrl(), progress),
                    context.resolveValue(model.getUser(), progress),
                    context.resolveValue(model.getPassword(), progress),
                    context.resolveValues(model.getSchemas(), progress),
                    resolveMap(context, model.getJdbcProperties(), progress));
            if (provisioner != null) {
                if (mode == ProvisionerMode.Provision) {
                    provisioner.postProvision(context, resolved, progress);
                } else {
                    provisioner.postReprovision(context, resolved, progress);
                }
            }
            if (!reentrant) {
                resolvedEnvironments.put(environmentName, resolved);
            }
            return resolved;
        } finally {
            if (provision) {
                resolving.remove(environmentName);
            }
        }
    }

    private EnvironmentProvisioner findProvisioner(String name, String environmentName) {
        return getPluginRegister().getPlugins(EnvironmentProvisioner.class).stream()
                .filter(p -> name.equals(p.getName()))
                .findFirst()
                .orElseThrow(() -> new FlywayException("Unknown provisioner '" + name + "' for environment '" + environmentName + "'",
                                                       CoreErrorCode.CONFIGURATION));
    }

    private static Map<String, String> resolveMap(PropertyResolverContext context, Map<String, String> values, ProgressLogger progress) {
        if (values == null) {
            return null;
        }
        Map<String, String> resolved = new LinkedHashMap<>();
        values.forEach((key, value) -> resolved.put(key, context.resolveValue(value, progress)));
        return resolved;
    }

    private ResolvedEnvironment currentEnvironment() {
        return getResolvedEnvironment(getCurrentEnvironmentName(), provisionMode, null);
    }

    @Override
    public DataSource getDataSource() {
        ResolvedEnvironment env = currentEnvironment();
        return env == null || env.getUrl() == null ? null
                : new DriverDataSource(env.getUrl(), env.getUser(), env.getPassword(), env.getJdbcProperties());
    }

    @Override
    public DatabaseType getDatabaseType() {
        String url = getUrl();
        if (url == null) {
            return null;
        }
        List<DatabaseType> types = DatabaseTypeRegister.getDatabaseTypesForUrl(url, this);
        return types.isEmpty() ? null : types.get(0);
    }

    @Override
    public String getUrl() {
        ResolvedEnvironment env = currentEnvironment();
        return env == null ? null : env.getUrl();
    }

    @Override
    public String getUser() {
        ResolvedEnvironment env = currentEnvironment();
        return env == null ? null : env.getUser();
    }

    @Override
    public String getPassword() {
        ResolvedEnvironment env = currentEnvironment();
        return env == null ? null : env.getPassword();
    }

    @Override
    public String[] getSchemas() {
        ResolvedEnvironment env = currentEnvironment();
        return env == null ? new String[0] : env.getSchemas().toArray(String[]::new);
    }

    @Override
    public String getDefaultSchema() {
        if (defaultSchema != null) {
            return defaultSchema;
        }
        String[] schemas = getSchemas();
        return schemas.length > 0 ? schemas[0] : null;
    }

    @Override
    public String getTable() {
        return table;
    }

    @Override
    public Charset getEncoding() {
        return encoding;
    }

    @Override
    public Location[] getLocations() {
        // With no locations set, this stub falls back to filesystem:sql, resolved against the
        // working directory when one is set. The Flyway API defaults to classpath:db/migration
        // instead.
        return locations != null ? locations : new Location[]{location("filesystem:sql")};
    }

    @Override
    public Map<String, String> getPlaceholders() {
        return placeholders;
    }

    @Override
    public String getSqlMigrationPrefix() {
        return sqlMigrationPrefix;
    }

    @Override
    public String getRepeatableSqlMigrationPrefix() {
        return repeatableSqlMigrationPrefix;
    }

    @Override
    public String getSqlMigrationSeparator() {
        return sqlMigrationSeparator;
    }

    @Override
    public String[] getSqlMigrationSuffixes() {
        return sqlMigrationSuffixes;
    }

    @Override
    public MigrationVersion getTarget() {
        return target != null ? target : MigrationVersion.LATEST;
    }

    @Override
    public MigrationVersion getBaselineVersion() {
        return baselineVersion != null ? baselineVersion : MigrationVersion.fromVersion("1");
    }

    @Override
    public String getBaselineDescription() {
        return baselineDescription;
    }

    @Override
    public String[] getIgnoreMigrationPatterns() {
        return ignoreMigrationPatterns;
    }

    @Override
    public OutputStream getDryRunOutput() {
        return dryRunOutput;
    }

    @Override
    public String getWorkingDirectory() {
        return workingDirectory;
    }

    @Override
    public boolean isBatch() {
        return batch;
    }

    @Override
    public boolean isExecuteInTransaction() {
        return executeInTransaction;
    }

    @Override
    public boolean isMixed() {
        return mixed;
    }

    @Override
    public boolean isStream() {
        return stream;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public void setProvisionMode(ProvisionerMode provisionMode) {
        this.provisionMode = provisionMode;
    }

    /** Replaces the environments; every cached resolution is dropped. */
    public void setAllEnvironments(Map<String, EnvironmentModel> environments) {
        modernConfig.setEnvironments(new LinkedHashMap<>(environments));
        resolvedEnvironments.clear();
    }

    public void clearCachedResolvedEnvironment(String environmentName) {
        resolvedEnvironments.remove(environmentName);
    }

    public void setDefaultSchema(String defaultSchema) {
        this.defaultSchema = defaultSchema;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setEncoding(Charset encoding) {
        this.encoding = encoding;
    }

    /** Locations such as "filesystem:sql"; a relative filesystem path is taken from the working directory. */
    public void setLocationsAsStrings(String... locations) {
        this.locations = Arrays.stream(locations).map(this::location).toArray(Location[]::new);
    }

    private Location location(String descriptor) {
        Location location = new Location(descriptor);
        if (location.isFileSystem() && workingDirectory != null && !Path.of(location.getPath()).isAbsolute()) {
            return new Location("filesystem:" + Path.of(workingDirectory).resolve(location.getPath()));
        }
        return location;
    }

    public void setPlaceholders(Map<String, String> placeholders) {
        this.placeholders = new LinkedHashMap<>(placeholders);
    }

    public void setSqlMigrationPrefix(String sqlMigrationPrefix) {
        this.sqlMigrationPrefix = sqlMigrationPrefix;
    }

    public void setRepeatableSqlMigrationPrefix(String repeatableSqlMigrationPrefix) {
        this.repeatableSqlMigrationPrefix = repeatableSqlMigrationPrefix;
    }

    public void setSqlMigrationSeparator(String sqlMigrationSeparator) {
        this.sqlMigrationSeparator = sqlMigrationSeparator;
    }

    public void setSqlMigrationSuffixes(String... sqlMigrationSuffixes) {
        this.sqlMigrationSuffixes = sqlMigrationSuffixes;
    }

    public void setTarget(MigrationVersion target) {
        this.target = target;
    }

    /** "latest" or a version. */
    public void setTargetAsString(String target) {
        // Only "latest" is special here, so "current" goes on to fromVersion and throws a
        // FlywayException in this stub, whereas Flyway accepts "current" as a target.
        this.target = "latest".equalsIgnoreCase(target) ? MigrationVersion.LATEST : MigrationVersion.fromVersion(target);
    }

    public void setBaselineVersion(String baselineVersion) {
        this.baselineVersion = MigrationVersion.fromVersion(baselineVersion);
    }

    public void setBaselineDescription(String baselineDescription) {
        this.baselineDescription = baselineDescription;
    }

    public void setIgnoreMigrationPatterns(String... ignoreMigrationPatterns) {
        this.ignoreMigrationPatterns = ignoreMigrationPatterns;
    }

    public void setDryRunOutput(OutputStream dryRunOutput) {
        this.dryRunOutput = dryRunOutput;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public void setBatch(boolean batch) {
        this.batch = batch;
    }

    public void setExecuteInTransaction(boolean executeInTransaction) {
        this.executeInTransaction = executeInTransaction;
    }

    public void setMixed(boolean mixed) {
        this.mixed = mixed;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }
}
