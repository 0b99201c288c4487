/*
 * Builds file names for new versioned, undo, repeatable and baseline SQL migrations, and works out
 * the version that should follow the latest resolved one. Each name joins a configured prefix, the
 * version where there is one, the separator, the description and a suffix chosen by getSuffix. The
 * current time stands in for a missing description. getLatestMigration resolves migrations through
 * FlywayExecutor. getNextMigrationVersion splits a version into digit chunks, refreshes
 * timestamp-like chunks and increments the last other one. One shared date format both formats
 * fallback descriptions and detects timestamp chunks.
 */
package org.flywaydb.develop.generate;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.flywaydb.core.FlywayExecutor;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.migration.baseline.BaselineMigrationConfigurationExtension;
import org.flywaydb.core.api.resolver.ResolvedMigration;
import org.flywaydb.migration.undo.UndoConfigurationExtension;

class MigrationFilenameGenerator {
    private static final String DEFAULT_SUFFIX = ".sql";
    /**
     * Minute precision, so two names generated within the same minute without a description get
     * the same fallback text.
     */
    static final SimpleDateFormat MIGRATION_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);

    /**
     * With prefix V, version 2, separator __ and description add_users, the result is
     * V2__add_users.sql when .sql is chosen as the suffix. The version is inserted as given,
     * without checks.
     */
    static String generateMigrationFilename(
            final Configuration config,
            final String rawVersion,
            final String description
    ) {
        final String suffix = getSuffix(config);
        return String.format(
                "%s%s%s%s%s",
                config.getSqlMigrationPrefix(),
                rawVersion,
                config.getSqlMigrationSeparator(),
                Optional.ofNullable(description).orElseGet(() -> MIGRATION_DATE_FORMAT.format(Date.from(Instant.now()))),
                suffix
        );
    }

    static String generateUndoFilename(final Configuration config, final String rawVersion, final String description) {
        // The undo prefix comes from the undo plugin's configuration, but the separator and suffix
        // are the same as for versioned names.
        final String undoPrefix = config.getPluginRegister().getPlugin(UndoConfigurationExtension.class).getUndoSqlMigrationPrefix();
        final String suffix = getSuffix(config);
        return String.format(
                "%s%s%s%s%s",
                undoPrefix,
                rawVersion,
                config.getSqlMigrationSeparator(),
                Optional.ofNullable(description).orElseGet(() -> MIGRATION_DATE_FORMAT.format(Date.from(Instant.now()))),
                suffix
        );
    }

    /**
     * Repeatable names carry no version, so the separator follows the prefix directly.
     */
    static String generateRepeatableFilename(final Configuration config, final String description) {
        final String suffix = getSuffix(config);
        return String.format(
                "%s%s%s%s",
                config.getRepeatableSqlMigrationPrefix(),
                config.getSqlMigrationSeparator(),
                Optional.ofNullable(description).orElseGet(() -> MIGRATION_DATE_FORMAT.format(Date.from(Instant.now()))),
                suffix
        );
    }

    static String generateBaselineFilename(
            final Configuration config,
            final String rawVersion,
            final String description
    ) {
        // The baseline prefix is read from the baseline migration plugin's configuration rather
        // than the core settings.
        final String prefix = config.getPluginRegister()
                .getPlugin(BaselineMigrationConfigurationExtension.class)
                .getBaselineMigrationPrefix();
        final String suffix = getSuffix(config);
        return String.format(
                "%s%s%s%s%s",
                prefix,
                rawVersion,
                config.getSqlMigrationSeparator(),
                Optional.ofNullable(description).orElseGet(() -> MIGRATION_DATE_FORMAT.format(Date.from(Instant.now()))),
                suffix
        );
    }

    static Optional<ResolvedMigration> getLatestMigration(final Configuration config) {
        try {
            // Only the resolver is used here: migrations are resolved for the configuration and
            // the one with the highest version wins. An empty result gives an empty Optional.
            return new FlywayExecutor(config)
                    .<Collection<ResolvedMigration>>execute(
                            (resolver, schemaHistory, database, defaultSchema, schemas, callbackExecutor, statementInterceptor) -> resolver.resolveMigrations(
                                    config
                            ),
                            true,
                            null
                    )
                    .stream()
                    .max(Comparator.comparing(ResolvedMigration::getVersion));
        } catch (FlywayException e) {
            // Any FlywayException from resolution is rethrown with a generate-specific message and
            // the configuration error code, keeping the original as its cause.
            throw new FlywayException(
                    "Generate was unable to calculate latest migration",
                    e,
                    CoreErrorCode.CONFIGURATION
            );
        }
    }

    static String getNextMigrationVersion(final CharSequence version) {
        // Each match is a run of digits plus an optional single dot or underscore; any other
        // characters in the version are dropped from the result.
        final Pattern pattern = Pattern.compile("(\\d+)([._]?)");
        // Chunks that look like timestamps are refreshed to the current time; the last other chunk is incremented
        MigrationVersioningChunk[] versionChunkParts = pattern.matcher(version)
                .results()
                .map(chunk -> new MigrationVersioningChunk(chunk.group(1), chunk.group(2)))
                .map(chunk -> chunk.isPossibleDateVersion() ? chunk.withCurrentTimestamp() : chunk)
                .toArray(MigrationVersioningChunk[]::new);

        if (versionChunkParts.length == 0) {
            // A version with no digits at all restarts numbering at 001.
            return "001";
        }

        // Scanning from the end increments only the last chunk that is not timestamp-like. If
        // every chunk is timestamp-like, the refreshed timestamps alone form the new version. For
        // 1.9, when neither chunk parses as a timestamp, the chunks are "1." and "9", and the
        // result is 1.10.
        for (int i = versionChunkParts.length - 1; i > -1; i--) {
            if (!versionChunkParts[i].isPossibleDateVersion()) {
                versionChunkParts[i] = versionChunkParts[i].withNextVersion();
                break;
            }
        }

        return Arrays.stream(versionChunkParts)
                .map(MigrationVersioningChunk::toString)
                .collect(Collectors.joining(""));
    }

    private static String getSuffix(final Configuration config) {
        // Prefers .sql whenever it is configured, otherwise the first configured suffix, or .sql
        // if none is configured. Suffixes .psql and .sql give .sql, while .psql alone gives .psql.
        return Arrays.asList(config.getSqlMigrationSuffixes()).contains(DEFAULT_SUFFIX)
                ? DEFAULT_SUFFIX
                : Arrays.stream(config.getSqlMigrationSuffixes()).findFirst().orElse(DEFAULT_SUFFIX);
    }

    private record MigrationVersioningChunk(String versionPart, String separator) {
        boolean isPossibleDateVersion() {
            try {
                // A chunk counts as a timestamp whenever the shared yyyyMMddHHmm format accepts it
                // without a ParseException.
                MIGRATION_DATE_FORMAT.parse(versionPart);
                return true;
            } catch (ParseException e) {
                return false;
            }
        }

        MigrationVersioningChunk withNextVersion() {
            // BigInteger keeps arbitrarily long digit runs from overflowing.
            var nextVersionPart = new BigInteger(this.versionPart()).add(BigInteger.ONE);
            // A leading zero pads the result to the old width: 009 becomes 010 and 099 becomes
            // 100, while 9 becomes 10 with no padding.
            var versionFormat = this.versionPart().startsWith("0") ? "%0" + this.versionPart().length() + "d" : "%d";
            return new MigrationVersioningChunk(
                    String.format(versionFormat, nextVersionPart),
                    this.separator()
            );
        }

        MigrationVersioningChunk withCurrentTimestamp() {
            // The separator is kept so the chunk still joins its neighbour the same way.
            return new MigrationVersioningChunk(
                    MIGRATION_DATE_FORMAT.format(Date.from(Instant.now())),
                    this.separator()
            );
        }

        @Override
        public String toString() {
            // Joining chunk strings with no delimiter rebuilds the version, since each chunk
            // carries its own trailing separator.
            return versionPart + separator;
        }
    }

    /**
     * The class holds only static helpers, so instantiation is blocked.
     */
    private MigrationFilenameGenerator() {
    }
}
