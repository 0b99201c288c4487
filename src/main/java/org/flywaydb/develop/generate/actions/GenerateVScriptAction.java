/*
 * Generates the versioned migration script for the versioned changes by running the comparison in
 * the configured direction. generate records the change count and returns an empty list when there
 * are no changes. Otherwise it resolves the target path through getScriptName and refuses to
 * overwrite an existing file unless force is set. The path comes from an explicit versioned
 * filename, from one derived from an explicit undo filename, or from a version and description.
 */
package org.flywaydb.develop.generate.actions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.CustomLog;

import org.flywaydb.comparison.core.ComparisonPerformer;
import org.flywaydb.comparison.core.GenerateRequest;
import org.flywaydb.comparison.core.models.ComparisonDirection;
import org.flywaydb.comparison.core.models.GeneratedMigration;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.develop.generate.config.GenerateChangeSet;
import org.flywaydb.develop.generate.config.GenerateConfigurationExtension;
import org.flywaydb.develop.generate.config.GenerateTelemetryModel;
import org.flywaydb.develop.generate.config.IncrementType;
import org.flywaydb.develop.generate.config.MigrationScriptType;
import org.flywaydb.migration.undo.UndoConfigurationExtension;

@CustomLog
@AllArgsConstructor
public class GenerateVScriptAction extends GenerateAction {
    private GenerateChangeSet changes;
    /**
     * Latest existing migration version, or null; null skips straight to the default version.
     */
    private String latestMigrationVersion;
    private GenerateTelemetryModel telemetryModel;
    /**
     * Timestamp source for date-style versions; null keeps versions purely numeric.
     */
    private ZonedDateTime zonedDateTime;

    @Override
    public Collection<GeneratedMigrationScript> generate(Configuration config, ComparisonPerformer comparisonPerformer,
                                     ComparisonDirection direction, Path artifactPath,
                                     ProgressLogger progress) {
        var changeIds = changes.getVersionedChanges();
        // Recorded even when zero, since it runs before the empty check.
        telemetryModel.setVScriptChanges(changeIds.size());

        if (changeIds.isEmpty()) {
            LOG.info("No changes to generate versioned migration for.");
            return List.of();
        }
        GenerateConfigurationExtension generateConfig = config.getPluginRegister().getPlugin(GenerateConfigurationExtension.class);
        Path migrationPath = getScriptName(config, generateConfig).toAbsolutePath();

        if (Files.exists(migrationPath) && !generateConfig.isForce()) {
            throw new FlywayException("Versioned script '" + migrationPath + "' already exists. Use -generate.force to overwrite it.", CoreErrorCode.ERROR);
        }

        LOG.info("Generating versioned migration: " + migrationPath);

        // Unlike the undo action, the direction is passed through unchanged.
        GenerateRequest generateRequest = new GenerateRequest(
                artifactPath,
                direction,
                changeIds,
                migrationPath
        );

        GeneratedMigration generateResult = comparisonPerformer.generateVersionedMigration(config, generateRequest, progress.subTask("Generate versioned migration"));
        return List.of(new GeneratedMigrationScript(MigrationScriptType.VERSIONED, generateResult.location(), generateResult.scriptConfigPath(),
                generateResult.includedDependencies(), generateResult.warnings()));
    }

    private Path getScriptName(Configuration config, GenerateConfigurationExtension generateConfig) {
        if (generateConfig.getVersionedFilename() != null) {
            var specifiedFile = Path.of(generateConfig.getVersionedFilename());
            // A bare name goes under the migration root; a path with a directory part is used
            // exactly as given.
            if (specifiedFile.toFile().getParentFile() == null) {
                return getMigrationRoot(config, generateConfig).resolve(specifiedFile);
            }
            return specifiedFile;

        } else if (generateConfig.getUndoFilename() != null) {
            var undoFilename = Path.of(generateConfig.getUndoFilename());
            var undoPrefix = config.getPluginRegister().getPlugin(UndoConfigurationExtension.class)
                    .getUndoSqlMigrationPrefix();
            // Strips as many leading characters as the undo prefix has and prepends the versioned
            // prefix: with prefixes U and V, U3__add.sql becomes V3__add.sql, kept in the undo
            // file's directory or the migration root.
            var versionedFilename = config.getSqlMigrationPrefix() + undoFilename.getFileName().toString().substring(undoPrefix.length());
            if (undoFilename.getParent() == null) {
                return getMigrationRoot(config, generateConfig).resolve(versionedFilename);
            }
            return undoFilename.getParent().resolve(versionedFilename);
        }
        // Explicit version first, then the next version after the latest migration, then the
        // default 001, or 001_ plus a yyyyMMddHHmmss timestamp when zonedDateTime is set.
        var version = Optional.ofNullable(generateConfig.getVersion())
                .or(() ->  getCalculatedVersion(generateConfig.getIncrement()))
                .orElseGet(() -> MigrationFilenameGenerator.getDefaultVersion(zonedDateTime));

        // Only an explicit description is used; without one the name is prefix, version and suffix
        // with no separator.
        var name = MigrationFilenameGenerator.generateMigrationFilename(
                config,
                version,
                generateConfig.getDescription()
        );
        return getMigrationRoot(config, generateConfig).resolve(name);
    }

    /**
     * Uses the same next-version computation and increment setting as the undo action when both
     * types are generated, so the pair get equal versions for equal inputs.
     */
    private Optional<String> getCalculatedVersion(IncrementType incrementType) {
        return Optional.ofNullable(latestMigrationVersion)
                .flatMap(v ->
                        MigrationFilenameGenerator.getNextMigrationVersion(v, zonedDateTime, incrementType));
    }
}
