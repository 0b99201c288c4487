package org.flywaydb.develop.generate.actions;

import java.math.BigInteger;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.flywaydb.core.FlywayExecutor;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.Location;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.flywaydb.core.api.migration.baseline.BaselineMigrationConfigurationExtension;
import org.flywaydb.core.api.resolver.ResolvedMigration;
import org.flywaydb.core.internal.callback.CallbackExecutor;
import org.flywaydb.core.internal.configuration.models.EnvironmentModel;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerMode;
import org.flywaydb.core.internal.database.base.Database;
import org.flywaydb.core.internal.database.base.Schema;
import org.flywaydb.core.internal.jdbc.StatementInterceptor;
import org.flywaydb.core.internal.resolver.CompositeMigrationResolver;
import org.flywaydb.core.internal.schemahistory.SchemaHistory;
import org.flywaydb.develop.generate.config.IncrementType;
import org.flywaydb.migration.undo.UndoConfigurationExtension;

/**
 * Generate filenames for different types of migrations, given desired versions and descriptions.
 * Has some capability for bumping versions, too.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class MigrationFilenameGenerator {

    /**
     * Used when the configured suffixes include it, or when none are configured.
     */
    private static final String DEFAULT_SUFFIX = ".sql";
    private static final DateTimeFormatter MIGRATION_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ROOT);

    private static final String DEFAULT_VERSION = "001";

    /**
     * Generate a versioned migration filename with specified version and description
     * @param config The configuration for naming
     * @param rawVersion The raw version to include in the name
     * @param description the description of the migration
     * @return A properly formatted filename for a versioned migration
     */
    public static String generateMigrationFilename(Configuration config, String rawVersion, String description) {
        var suffix = getSuffix(config);
        // A null or empty description drops the separator too. For example, prefix V, version 002,
        // separator __ and description add gives V002__add.sql.
        return String.format("%s%s%s%s",
                config.getSqlMigrationPrefix(),
                rawVersion,
                    Optional.ofNullable(description)
                            .filter(Predicate.not(String::isEmpty))
                            .map(s -> config.getSqlMigrationSeparator() + s)
                            .orElse(""),
                suffix);
    }

    /**
     * Generate an undo migration filename with specified version and description
     * @param config The configuration for naming
     * @param rawVersion The raw version to include in the name
     * @param description the description of the undo migration
     * @return A properly formatted filename for an undo migration
     */
    public static String generateUndoFilename(Configuration config, String rawVersion, String description) {
        var undoPrefix = config.getPluginRegister().getPlugin(UndoConfigurationExtension.class)
                .getUndoSqlMigrationPrefix();
        var suffix = getSuffix(config);
        return String.format("%s%s%s%s",
                undoPrefix,
                rawVersion,
                Optional.ofNullable(description)
                        .filter(Predicate.not(String::isEmpty))
                            .map(s -> config.getSqlMigrationSeparator() + s)
                        .orElse(""),
                suffix);
    }

    /**
     * Generate a repeatable migration filename with specified description
     * @param config The configuration for naming
     * @param description the description of the repeatable migration
     * @return A properly formatted filename for a repeatable migration
     */
    public static String generateRepeatableFilename(Configuration config, String description) {
        var suffix = getSuffix(config);
        // Repeatable migrations have no version, so a missing or empty description fails with a
        // configuration error.
        return String.format("%s%s%s",
                config.getRepeatableSqlMigrationPrefix(),
                Optional.ofNullable(description)
                        .filter(Predicate.not(String::isEmpty))
                                .map(s -> config.getSqlMigrationSeparator() + s)
                        .orElseThrow(() -> new FlywayException("Description is required for repeatable migrations", CoreErrorCode.CONFIGURATION)),
                suffix);
    }

    /**
     * Generate a baseline migration filename with specified version and description
     * @param config The configuration for naming
     * @param rawVersion The raw version to include in the name
     * @param description the description of the baseline migration
     * @return A properly formatted filename for a baseline migration
     */
    public static String generateBaselineFilename(Configuration config, String rawVersion, String description) {
        var prefix = config.getPluginRegister().getPlugin(BaselineMigrationConfigurationExtension.class)
                .getBaselineMigrationPrefix();
        var suffix = getSuffix(config);
        return String.format("%s%s%s%s",
                prefix,
                rawVersion,
                Optional.ofNullable(description)
                        .filter(Predicate.not(String::isEmpty))
                        .map(s -> config.getSqlMigrationSeparator() + s)
                        .orElse(""),
                suffix);
    }

    /**
     * Get the version of the latest migration resolved from the local configuration.
     * @param config The configuration to use
     * @return The version of the latest migration.
     */
    public static Optional<String> getLatestMigrationVersion(Configuration config) {
        return getLatestMigration(config)
                .map(m -> m.getVersion().getRawVersion());
    }

    /**
     * Get the description of the latest migration resolved from the local configuration.
     * @param config The configuration to use
     * @return The description of the latest migration.
     */
    public static Optional<String> getLatestMigrationDescription(Configuration config) {
        // Spaces become underscores so the description can be reused in a filename.
        return getLatestMigration(config)
                .map(ResolvedMigration::getDescription)
                .map(s -> s.replace(" ", "_"));
    }

    private static Optional<ResolvedMigration> getLatestMigration(Configuration config) {
        try {
            EnvironmentModel targetEnvironment = new EnvironmentModel();
            // Resolution runs against an in-memory H2 URL with provisioning skipped, so the
            // configured database is never contacted.
            targetEnvironment.setUrl("jdbc:h2:mem:db");

            FluentConfiguration inMemoryDBConfig = new FluentConfiguration()
                    .configuration(config)
                    .provisionMode(ProvisionerMode.Skip)
                    .allEnvironments(Map.of("get-latest-migration", targetEnvironment))
                    .environment("get-latest-migration");

            return new FlywayExecutor(inMemoryDBConfig).execute(
                    (CompositeMigrationResolver migrationResolver, SchemaHistory schemaHistory, Database database, Schema defaultSchema, Schema[] allSchemas, CallbackExecutor callbackExecutor, StatementInterceptor statementInterceptor) ->
                            migrationResolver.resolveMigrations(inMemoryDBConfig),
                    true,
                    null).stream()
                    .filter(m -> m.getVersion() != null)
                    .max(Comparator.comparing(ResolvedMigration::getVersion));
        } catch (FlywayException e) {
            // Any resolution failure means "no latest migration", and callers fall back to the
            // default version.
            return Optional.empty();
        }
    }

    /**
     * Get the filesystem location for storing migrations
     * @param config The environment configuration for the migration
     * @return The resulting location seen in the configuration
     */
    public static Optional<Path> getConfigMigrationFilesystemLocation(Configuration config) {
        return Arrays.stream(config.getLocations())
                .filter(Location::isFileSystem)
                .findFirst()
                .map(Location::getPath)
                .map(Path::of);
    }

    /**
     * Get the next available migration version based on the previous version
     * Supports date versions like 20240101120000 as well as
     *          simple numbers like 1.2.3
     * @param previousVersion The latest migration version
     * @param zonedDateTime The time to treat as the current time for date versions
     * @param incrementType The type of increment to make
     * @return the next version to use for the migration.
     */
    public static Optional<String> getNextMigrationVersion(CharSequence previousVersion, ZonedDateTime zonedDateTime, IncrementType incrementType) {
        // Splits the version into digit runs, each with an optional following '.' or '_'. Other
        // characters are not carried over.
        var matcher = Pattern.compile("(\\d+)([._]?)").matcher(previousVersion);
        var chunks = matcher.results()
                .map(match -> new MigrationVersioningChunk(match.group(1), match.group(2)))
                .filter(chunk -> zonedDateTime != null || !chunk.isPossibleDateVersion())
                .map(chunk -> chunk.isPossibleDateVersion() ? chunk.withTimestamp(zonedDateTime) : chunk)
                .collect(Collectors.toCollection(ArrayList::new));

        // Also empty when the only digits were a timestamp and no time was given.
        if (chunks.isEmpty()) {
            return Optional.empty();
        }

        var incrementIndex = incrementType.getIncrementIndex(chunks.size());
        // Runs to the right of the increment index are reset to 0. Walking left, the first
        // non-timestamp run at or below the index is bumped. For example, 1.2.3 with index 1 gives
        // 1.3.0, and with index 2 gives 1.2.4.
        for (var i = chunks.size()-1; i > -1; i--) {
            if (i > incrementIndex) {
                if (!chunks.get(i).isPossibleDateVersion()) {
                    chunks.set(i, chunks.get(i).withZeroVersion());
                }
            } else if (!chunks.get(i).isPossibleDateVersion()) {
                chunks.set(i, chunks.get(i).withNextVersion());
                break;
            }
        }

        // When a time is given but the version had no timestamp, one is appended after '_'. For
        // example, 1.2 with index 1 becomes 1.3_ plus the formatted time.
        if (zonedDateTime != null && chunks.stream().noneMatch(MigrationVersioningChunk::isPossibleDateVersion)) {
            chunks.set(chunks.size()-1, chunks.get(chunks.size()-1).withSeparator("_"));
            chunks.add(MigrationVersioningChunk.fromDateTime(zonedDateTime));
        }

        // A trailing separator is never kept. For example, the matcher reads "1.2." with a final
        // '.', which is dropped here.
        chunks.set(chunks.size()-1, chunks.get(chunks.size()-1).withSeparator(""));
        return Optional.of(chunks.stream().map(MigrationVersioningChunk::toString).collect(Collectors.joining("")));
    }

    /**
     * The default version to use when no suitable migration is found.
     * Supports both date (001_20240101120000) and simple (001) defaults.
     * @param zonedDateTime The time to treat as the current time for date versions
     * @return The version to use.
     */
    public static String getDefaultVersion(ZonedDateTime zonedDateTime) {
        // With a time, the result is 001_ followed by the time formatted as yyyyMMddHHmmss.
        if (zonedDateTime != null) {
            return Stream.of(
                            new MigrationVersioningChunk(DEFAULT_VERSION, "_"),
                            MigrationVersioningChunk.fromDateTime(zonedDateTime))
                    .map(MigrationVersioningChunk::toString)
                    .collect(Collectors.joining(""));
        } else {
            return DEFAULT_VERSION;
        }
    }

    private static String getSuffix(Configuration config) {
        // Prefers .sql whenever it is configured, even if it is not listed first.
        return Arrays.asList(config.getSqlMigrationSuffixes()).contains(DEFAULT_SUFFIX)
                ? DEFAULT_SUFFIX
                : Arrays.stream(config.getSqlMigrationSuffixes()).findFirst().orElse(DEFAULT_SUFFIX);
    }

    private record MigrationVersioningChunk(String versionPart, String separator) {
        /**
         * Only a run that parses fully as yyyyMMddHHmmss counts as a timestamp. For example, 001
         * or 12345 never does.
         */
        boolean isPossibleDateVersion() {
            try {
                MIGRATION_DATE_FORMAT.parse(versionPart);
                return true;
            } catch (DateTimeParseException e) {
                return false;
            }
        }

        MigrationVersioningChunk withNextVersion() {
            // BigInteger keeps long digit runs from overflowing.
            var nextVersionPart = new BigInteger(versionPart()).add(BigInteger.ONE);
            // Zero-padding keeps its width. For example, 009 becomes 010, and 0 becomes 1.
            // Unpadded runs simply grow, so 99 becomes 100.
            var versionFormat = versionPart().startsWith("0") ? "%0" + versionPart().length() + "d" : "%d";
            return new MigrationVersioningChunk(String.format(versionFormat, nextVersionPart), separator());
        }

        MigrationVersioningChunk withTimestamp(ZonedDateTime zonedDateTime) {
            return new MigrationVersioningChunk(
                    zonedDateTime.format(MIGRATION_DATE_FORMAT),
                    separator());
        }

        MigrationVersioningChunk withSeparator(String separator) {
            return new MigrationVersioningChunk(versionPart, separator);
        }

        MigrationVersioningChunk withZeroVersion() {
            return new MigrationVersioningChunk("0", separator);
        }

        static MigrationVersioningChunk fromDateTime(ZonedDateTime zonedDateTime) {
            return new MigrationVersioningChunk(zonedDateTime.format(MIGRATION_DATE_FORMAT), "");
        }

        @Override
        public String toString() {
            return versionPart + separator;
        }
    }
}
