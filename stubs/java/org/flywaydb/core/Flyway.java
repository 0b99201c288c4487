/*
 * Stand-in for the host program's API: info, validate, migrate (also as a dry run), baseline and
 * clean over the SQL migrations in the configured filesystem: locations and the schema history
 * table of the default schema, on PostgreSQL and MySQL/MariaDB.
 */
package org.flywaydb.core;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationInfoService;
import org.flywaydb.core.api.MigrationState;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.flywaydb.core.api.executor.Context;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.api.output.BaselineResult;
import org.flywaydb.core.api.output.InfoResult;
import org.flywaydb.core.api.output.MigrateResult;
import org.flywaydb.core.api.output.ValidateResult;
import org.flywaydb.core.api.resolver.ResolvedMigration;
import org.flywaydb.core.internal.callback.NoopCallbackExecutor;
import org.flywaydb.core.internal.database.DatabaseType;
import org.flywaydb.core.internal.database.base.Database;
import org.flywaydb.core.internal.database.base.Schema;
import org.flywaydb.core.internal.exception.FlywayMigrateException;
import org.flywaydb.core.internal.jdbc.ExecutionTemplateFactory;
import org.flywaydb.core.internal.parser.ParsingContext;
import org.flywaydb.core.internal.resolver.sql.SqlMigrationExecutor;
import org.flywaydb.core.internal.resource.NoopResourceProvider;
import org.flywaydb.core.internal.resource.filesystem.FileSystemResource;
import org.flywaydb.core.internal.schemahistory.SchemaHistory;
import org.flywaydb.core.internal.schemahistory.SchemaHistory.AppliedMigration;
import org.flywaydb.core.internal.sqlscript.SqlScript;

/**
 * Callbacks never run in this stub: execute ignores the callback executor that FlywayExecutor
 * hands in, and apply uses NoopCallbackExecutor, whereas Flyway fires the configured callbacks
 * around each command and migration.
 */
public class Flyway {
    private static final Log LOG = LogFactory.getLog(Flyway.class);
    private static final String BASELINE = "BASELINE";

    private final Configuration configuration;

    public Flyway(Configuration configuration) {
        this.configuration = configuration;
    }

    public static FluentConfiguration configure() {
        return new FluentConfiguration();
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /** The state of every resolved and applied migration. */
    public MigrationInfoService info() {
        return execute((resolved, history, database, defaultSchema, schemas) ->
                new InfoService(infos(resolved, history.allAppliedMigrations())));
    }

    /**
     * Checks the applied migrations against the resolved ones: failed, missing, future, pending
     * and out-of-order migrations and checksum mismatches are errors, unless an ignore pattern
     * (type:state, e.g. "*:pending") of the configuration covers them. Never throws.
     */
    public ValidateResult validateWithResult() {
        try {
            return execute((resolved, history, database, defaultSchema, schemas) -> {
                List<String> errors = new ArrayList<>();
                for (Info info : infos(resolved, history.allAppliedMigrations())) {
                    String name = info.version != null ? "version " + info.version : "repeatable migration " + info.description;
                    String error = switch (info.state) {
                        case FAILED, MISSING_FAILED, FUTURE_FAILED -> "Detected failed migration to " + name + " (" + info.description + ")";
                        case MISSING_SUCCESS, FUTURE_SUCCESS -> "Detected applied migration not resolved locally: " + name;
                        case PENDING, IGNORED -> "Detected resolved migration not applied to database: " + name;
                        case SUCCESS -> info.resolved != null && !Objects.equals(info.checksum, info.resolved.getChecksum())
                                ? "Migration checksum mismatch for migration " + name + ": applied to database " + info.checksum
                                  + ", resolved locally " + info.resolved.getChecksum() : null;
                        default -> null;
                    };
                    if (error != null && (info.state == MigrationState.SUCCESS || !ignored(info))) {
                        errors.add(error);
                    }
                }
                return new ValidateResult(errors);
            });
        } catch (FlywayException e) {
            return new ValidateResult(List.of(e.getMessage()));
        }
    }

    /**
     * Applies the pending migrations up to the target, each in its own transaction where it can
     * run in one, and records them in the schema history table (created when missing). With a
     * dry-run output, writes their SQL there instead and changes nothing.
     */
    public MigrateResult migrate() {
        // Unlike Flyway, which validates before migrating when validateOnMigrate is set (its
        // default), this stub goes straight to the pending migrations without validating.
        return execute((resolved, history, database, defaultSchema, schemas) -> {
            MigrateResult result = new MigrateResult(null, database.getCatalog(),
                    defaultSchema == null ? null : defaultSchema.getName(), database.getDatabaseType().getName());
            boolean historyExists = history.exists();
            if (!historyExists) {
                for (Schema schema : schemas) {
                    if (schema.exists() && !schema.empty()) {
                        // baselineOnMigrate is not read: this stub throws for a non-empty schema
                        // with no history table, where Flyway baselines that schema when the
                        // setting is on.
                        throw new FlywayException("Found non-empty schema(s) " + schema + " but no schema history table. "
                                + "Use baseline() to initialize the schema history table.",
                                CoreErrorCode.NON_EMPTY_SCHEMA_WITHOUT_SCHEMA_HISTORY_TABLE);
                    }
                }
            }
            List<Info> infos = infos(resolved, history.allAppliedMigrations());
            for (Info info : infos) {
                if (info.state == MigrationState.FAILED || info.state == MigrationState.FUTURE_FAILED
                    || info.state == MigrationState.MISSING_FAILED) {
                    throw new FlywayException("Schema " + defaultSchema + " contains a failed migration to "
                            + (info.version != null ? "version " + info.version : info.description) + " !");
                }
            }
            MigrationVersion target = configuration.getTarget();
            List<ResolvedMigration> pending = infos.stream()
                    .filter(info -> info.state == MigrationState.PENDING)
                    .filter(info -> info.version == null || target == null || info.version.compareTo(target) <= 0)
                    .map(info -> info.resolved).toList();
            String currentVersion = new InfoService(infos).getInfoResult().schemaVersion;
            // Only the count and the target version are filled in: Flyway's MigrateResult also
            // lists each applied migration and the initial schema version, and the result here
            // carries neither.
            result.targetSchemaVersion = pending.stream().map(ResolvedMigration::getVersion).filter(Objects::nonNull)
                    .reduce((first, second) -> second).map(MigrationVersion::getVersion).orElse(currentVersion);

            ParsingContext parsingContext = new ParsingContext();
            parsingContext.populate(database, configuration);
            OutputStream dryRunOutput = configuration.getDryRunOutput();
            if (dryRunOutput != null) {
                writeDryRun(dryRunOutput, pending, parsingContext);
                result.migrationsExecuted = pending.size();
                return result;
            }
            if (pending.isEmpty()) {
                LOG.info("Schema " + defaultSchema + " is up to date. No migration necessary.");
                return result;
            }
            if (!historyExists) {
                for (Schema schema : schemas) {
                    if (!schema.exists()) {
                        schema.create();
                    }
                }
                history.create();
            }
            org.flywaydb.core.internal.database.base.Connection connection = database.getMainConnection();
            connection.changeCurrentSchemaTo(defaultSchema);
            try {
                for (ResolvedMigration migration : pending) {
                    apply(migration, database, history, parsingContext);
                    result.migrationsExecuted++;
                }
            } finally {
                try {
                    connection.restoreOriginalState();
                } catch (SQLException e) {
                    LOG.warn("Unable to restore the connection's original state: " + e.getMessage());
                }
            }
            LOG.info("Successfully applied " + result.migrationsExecuted + " migration(s) to schema " + defaultSchema
                     + (result.targetSchemaVersion != null ? ", now at version v" + result.targetSchemaVersion : ""));
            return result;
        });
    }

    /**
     * Creates the schema history table with one BASELINE row at the configured baseline version
     * and description. Refuses a history table that already has rows (unless it is this very
     * baseline).
     */
    public BaselineResult baseline() {
        return execute((resolved, history, database, defaultSchema, schemas) -> {
            MigrationVersion version = configuration.getBaselineVersion();
            String description = configuration.getBaselineDescription();
            if (history.exists()) {
                List<AppliedMigration> applied = history.allAppliedMigrations();
                if (applied.size() == 1 && BASELINE.equals(applied.get(0).type()) && version.equals(applied.get(0).version())) {
                    LOG.info("Schema history table " + history + " is already baselined at version " + version);
                    return new BaselineResult(true, version.getVersion());
                }
                if (!applied.isEmpty()) {
                    throw new FlywayException("Unable to baseline schema history table " + history + " as it already contains migrations");
                }
            } else {
                for (Schema schema : schemas) {
                    if (!schema.exists()) {
                        schema.create();
                    }
                }
                history.create();
            }
            history.addAppliedMigration(version, description, BASELINE, description, null, 0, true);
            LOG.info("Successfully baselined schema with version: " + version);
            return new BaselineResult(true, version.getVersion());
        });
    }

    /** Drops every object in the default and configured schemas, the schema history table included. */
    public void clean() {
        // Unlike Flyway, which refuses to clean while cleanDisabled is set (its default) and
        // returns a CleanResult, this stub checks no setting, drops every existing schema in the
        // set and returns nothing.
        execute((resolved, history, database, defaultSchema, schemas) -> {
            Set<String> names = new LinkedHashSet<>();
            if (defaultSchema != null) {
                names.add(defaultSchema.getName());
            }
            Arrays.stream(schemas).map(Schema::getName).forEach(names::add);
            for (String name : names) {
                Schema schema = database.getMainConnection().getSchema(name);
                if (schema.exists()) {
                    schema.clean();
                    LOG.info("Successfully cleaned schema " + schema);
                }
            }
            return null;
        });
    }

    private void apply(ResolvedMigration migration, Database<?> database, SchemaHistory history, ParsingContext parsingContext) {
        DatabaseType type = database.getDatabaseType();
        SqlScript script = type.createSqlScriptFactory(configuration, parsingContext)
                .createSqlScript(new FileSystemResource(null, migration.getPhysicalLocation(), configuration.getEncoding(),
                                                        configuration.isStream()), configuration.isMixed(), NoopResourceProvider.INSTANCE);
        SqlMigrationExecutor executor = new SqlMigrationExecutor(
                type.createSqlScriptExecutorFactory(null, NoopCallbackExecutor.INSTANCE, null), script, false, configuration.isBatch());
        Connection jdbcConnection = database.getMainConnection().getJdbcConnection();
        Context context = new Context() {
            @Override
            public Configuration getConfiguration() {
                return configuration;
            }

            @Override
            public Connection getConnection() {
                return jdbcConnection;
            }
        };
        LOG.info("Migrating schema to " + (migration.getVersion() != null ? "version \"" + migration.getVersion() + " - "
                 + migration.getDescription() + "\"" : "repeatable migration \"" + migration.getDescription() + "\""));
        long start = System.currentTimeMillis();
        try {
            if (executor.canExecuteInTransaction()) {
                ExecutionTemplateFactory.createExecutionTemplate(jdbcConnection, database).execute(() -> {
                    executor.execute(context);
                    record(history, migration, start, true);
                    return null;
                });
            } else {
                executor.execute(context);
                record(history, migration, start, true);
            }
        } catch (SQLException | FlywayException e) {
            // Where the changes may have stayed, the failure is recorded, as the host does.
            if (!type.supportsDdlTransactions() || !executor.canExecuteInTransaction()) {
                record(history, migration, start, false);
            }
            throw new FlywayMigrateException("Migration " + migration.getScript() + " failed\n" + e.getMessage(), e);
        }
    }

    private static void record(SchemaHistory history, ResolvedMigration migration, long start, boolean success) {
        history.addAppliedMigration(migration.getVersion(), migration.getDescription(), "SQL", migration.getScript(),
                                    migration.getChecksum(), (int) (System.currentTimeMillis() - start), success);
    }

    private void writeDryRun(OutputStream output, List<ResolvedMigration> pending, ParsingContext parsingContext) {
        Charset encoding = configuration.getEncoding();
        try {
            for (ResolvedMigration migration : pending) {
                String sql = parsingContext.replacePlaceholders(new FileSystemResource(null, migration.getPhysicalLocation(),
                                                                                        encoding, false).read());
                output.write(("-- Migration " + migration.getScript() + "\n" + sql + (sql.endsWith("\n") ? "" : "\n") + "\n")
                                     .getBytes(encoding));
            }
            output.flush();
        } catch (IOException e) {
            throw new FlywayException("Unable to write the dry-run output: " + e.getMessage(), e);
        }
    }

    /** Whether an ignore pattern of the configuration (type:state) covers the migration's state. */
    private boolean ignored(Info info) {
        String state = switch (info.state) {
            case PENDING -> "pending";
            case IGNORED -> "ignored";
            case MISSING_SUCCESS, MISSING_FAILED -> "missing";
            case FUTURE_SUCCESS, FUTURE_FAILED -> "future";
            case FAILED -> "failed";
            default -> "";
        };
        for (String pattern : configuration.getIgnoreMigrationPatterns()) {
            String[] parts = pattern.trim().toLowerCase().split(":");
            if (parts.length != 2) {
                throw new FlywayException("Invalid ignore migration pattern: " + pattern + " (expected <type>:<state>)",
                                          CoreErrorCode.CONFIGURATION);
            }
            boolean type = parts[0].equals("*") || parts[0].equals(info.version != null ? "versioned" : "repeatable");
            if (type && (parts[1].equals("*") || parts[1].equals(state))) {
                return true;
            }
        }
        return false;
    }

    /** Matches the resolved migrations with the applied ones. */
    private static List<Info> infos(List<ResolvedMigration> resolved, List<AppliedMigration> applied) {
        Map<MigrationVersion, ResolvedMigration> byVersion = new HashMap<>();
        Map<String, ResolvedMigration> byDescription = new LinkedHashMap<>();
        for (ResolvedMigration migration : resolved) {
            if (migration.getVersion() != null) {
                byVersion.put(migration.getVersion(), migration);
            } else {
                byDescription.put(migration.getDescription(), migration);
            }
        }
        MigrationVersion latestResolved = byVersion.keySet().stream().max(Comparator.naturalOrder()).orElse(MigrationVersion.EMPTY);
        MigrationVersion baseline = applied.stream().filter(a -> BASELINE.equals(a.type())).map(AppliedMigration::version)
                                           .filter(Objects::nonNull).max(Comparator.naturalOrder()).orElse(null);
        MigrationVersion current = applied.stream().map(AppliedMigration::version).filter(Objects::nonNull)
                                          .max(Comparator.naturalOrder()).orElse(null);

        List<Info> versioned = new ArrayList<>();
        Map<String, AppliedMigration> latestRepeatables = new LinkedHashMap<>();
        Set<MigrationVersion> appliedVersions = new java.util.HashSet<>();
        for (AppliedMigration row : applied) {
            if (row.version() == null) {
                latestRepeatables.put(row.description(), row);
                continue;
            }
            appliedVersions.add(row.version());
            ResolvedMigration migration = byVersion.get(row.version());
            MigrationState state;
            if (BASELINE.equals(row.type())) {
                state = MigrationState.BASELINE;
            } else if (migration != null) {
                state = row.success() ? MigrationState.SUCCESS : MigrationState.FAILED;
            } else if (row.version().compareTo(latestResolved) > 0) {
                state = row.success() ? MigrationState.FUTURE_SUCCESS : MigrationState.FUTURE_FAILED;
            } else {
                state = row.success() ? MigrationState.MISSING_SUCCESS : MigrationState.MISSING_FAILED;
            }
            versioned.add(new Info(row.version(), row.description(), row.script(), state, row.installedRank(), row.checksum(), migration));
        }
        for (ResolvedMigration migration : byVersion.values()) {
            if (!appliedVersions.contains(migration.getVersion())) {
                MigrationVersion version = migration.getVersion();
                // The outOfOrder setting is not read: a resolved version below the highest applied
                // one is always IGNORED and never applied, while Flyway marks it pending and
                // applies it when outOfOrder is on.
                MigrationState state = baseline != null && version.compareTo(baseline) <= 0 ? MigrationState.BELOW_BASELINE
                        : current != null && version.compareTo(current) < 0 ? MigrationState.IGNORED : MigrationState.PENDING;
                versioned.add(new Info(version, migration.getDescription(), migration.getScript(), state, null, migration.getChecksum(), migration));
            }
        }
        versioned.sort(Comparator.comparing((Info info) -> info.version)
                                 .thenComparing(info -> info.installedRank == null ? Integer.MAX_VALUE : info.installedRank));

        List<Info> infos = new ArrayList<>(versioned);
        for (ResolvedMigration migration : byDescription.values()) {
            AppliedMigration row = latestRepeatables.remove(migration.getDescription());
            if (row != null && Objects.equals(row.checksum(), migration.getChecksum())) {
                infos.add(new Info(null, row.description(), row.script(),
                                   row.success() ? MigrationState.SUCCESS : MigrationState.FAILED, row.installedRank(), row.checksum(), migration));
            } else {
                // A repeatable migration whose checksum changed appears here only as PENDING, and
                // its earlier applied row is dropped, unlike Flyway, which also lists that applied
                // row as OUTDATED.
                infos.add(new Info(null, migration.getDescription(), migration.getScript(), MigrationState.PENDING, null,
                                   migration.getChecksum(), migration));
            }
        }
        for (AppliedMigration row : latestRepeatables.values()) {
            infos.add(new Info(null, row.description(), row.script(),
                               row.success() ? MigrationState.MISSING_SUCCESS : MigrationState.MISSING_FAILED,
                               row.installedRank(), row.checksum(), null));
        }
        return infos;
    }

    private <T> T execute(Work<T> work) {
        return new FlywayExecutor(configuration).execute(
                (resolver, history, database, defaultSchema, schemas, callbackExecutor, statementInterceptor) -> {
                    List<ResolvedMigration> resolved = resolver.resolveMigrations(configuration);
                    database.getMainConnection(); // fails here when the database cannot be reached
                    return work.run(resolved, history, database, defaultSchema, schemas);
                }, true, null);
    }

    private interface Work<T> {
        T run(List<ResolvedMigration> resolved, SchemaHistory history, Database<?> database, Schema defaultSchema, Schema[] schemas);
    }

    /** One migration's state; equal when it is the same migration in the same state. */
    private record Info(MigrationVersion version, String description, String script, MigrationState state,
                        Integer installedRank, Integer checksum, ResolvedMigration resolved) implements MigrationInfo {
        @Override
        public MigrationState getState() {
            return state;
        }

        @Override
        public MigrationVersion getVersion() {
            return version;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return (version != null ? version + " " : "") + description + " [" + state.getDisplayName() + "]";
        }
    }

    private record InfoService(List<Info> infos) implements MigrationInfoService {
        @Override
        public MigrationInfo[] all() {
            return infos.toArray(MigrationInfo[]::new);
        }

        @Override
        public MigrationInfo current() {
            return infos.stream().filter(info -> info.installedRank != null && info.version != null)
                        .max(Comparator.comparing((Info info) -> info.version)).orElse(null);
        }

        @Override
        public MigrationInfo[] applied() {
            return infos.stream().filter(info -> info.installedRank != null)
                        .sorted(Comparator.comparing(Info::installedRank)).toArray(MigrationInfo[]::new);
        }

        @Override
        public InfoResult getInfoResult() {
            MigrationInfo current = current();
            return new InfoResult(current == null ? null : current.getVersion().getVersion());
        }
    }
}
