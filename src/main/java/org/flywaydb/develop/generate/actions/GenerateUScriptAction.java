/*
 * Generates the undo script for the versioned changes by running the comparison in the reverse
 * direction. generate records the change count and returns an empty list when there are no
 * changes. Otherwise it resolves the target path through getScriptName and refuses to overwrite an
 * existing file unless force is set. The path comes from an explicit undo filename, from an
 * explicit versioned filename, or from a version and description derived from the latest existing
 * migration.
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
import org.flywaydb.develop.generate.config.MigrationScriptType;
import org.flywaydb.migration.undo.UndoConfigurationExtension;

@CustomLog
@AllArgsConstructor
public class GenerateUScriptAction extends GenerateAction {
    private GenerateChangeSet changes;
    /**
     * Version of the latest existing migration, or null when none was found, in which case the
     * default version is used.
     */
    private String latestMigrationVersion;
    private String latestMigrationDescription;
    private GenerateTelemetryModel telemetryModel;
    /**
     * Clock for timestamped versions; when null, getDefaultVersion yields plain 001 and
     * getNextMigrationVersion drops date-like chunks.
     */
    private ZonedDateTime zonedDateTime;

    @Override
    public Collection<GeneratedMigrationScript> generate(Configuration config, ComparisonPerformer comparisonPerformer,
                                     ComparisonDirection direction, Path artifactPath,
                                     ProgressLogger progress) {
        var changeIds = changes.getVersionedChanges();
        // Set before the empty check so telemetry also records a count of zero.
        telemetryModel.setUScriptChanges(changeIds.size());

        if (changeIds.isEmpty()) {
            LOG.info("No changes to generate undo migration for.");
            return List.of();
        }

        GenerateConfigurationExtension generateConfig = config.getPluginRegister().getPlugin(GenerateConfigurationExtension.class);
        Path migrationPath = getScriptName(config, generateConfig).toAbsolutePath();

        if (Files.exists(migrationPath) && !generateConfig.isForce()) {
            throw new FlywayException("Undo script '" + migrationPath + "' already exists. Use -generate.force to overwrite it.", CoreErrorCode.ERROR);
        }


        LOG.info("Generating undo migration: " + migrationPath);

        // The direction is inverted so the generated script reverses the same change ids the
        // versioned migration applies.
        GenerateRequest generateRequest = new GenerateRequest(
                artifactPath,

                direction.invert(),
                changeIds,
                migrationPath
        );

        GeneratedMigration generateResult = comparisonPerformer.generateVersionedMigration(config, generateRequest, progress.subTask("Generate undo migration"));
        // For a non-empty change set this is always a single-element list, tagged UNDO and
        // carrying the engine's location, config path, dependencies and warnings.
        return List.of(new GeneratedMigrationScript(MigrationScriptType.UNDO, generateResult.location(), generateResult.scriptConfigPath(),
                generateResult.includedDependencies(), generateResult.warnings()));
    }

    private Path getScriptName(Configuration config, GenerateConfigurationExtension generateConfig) {
        if (generateConfig.getUndoFilename() != null) {
            var specifiedFile = Path.of(generateConfig.getUndoFilename());
            // A bare file name with no parent directory is placed under the migration root; a name
            // with any directory part is used as given.
            if (specifiedFile.toFile().getParentFile() == null) {
                return getMigrationRoot(config, generateConfig).resolve(specifiedFile);
            }
            return specifiedFile;
        } else if (generateConfig.getVersionedFilename() != null) {
            var versionedFilename = Path.of(generateConfig.getVersionedFilename());
            var undoPrefix = config.getPluginRegister().getPlugin(UndoConfigurationExtension.class)
                                    .getUndoSqlMigrationPrefix();
            // Drops as many leading characters as the versioned prefix has and prepends the undo
            // prefix, so with prefixes V and U, V2__add.sql becomes U2__add.sql in the same
            // directory or the migration root.
            var undoFilename = undoPrefix + versionedFilename.getFileName().toString().substring(config.getSqlMigrationPrefix().length());

            if (versionedFilename.getParent() == null) {
                return getMigrationRoot(config, generateConfig).resolve(undoFilename);
            }
            return versionedFilename.getParent().resolve(undoFilename);
        }

        // Version precedence is explicit version, then one derived from the latest migration, then
        // the default, which is 001, or 001_ followed by a yyyyMMddHHmmss timestamp.
        var version = Optional.ofNullable(generateConfig.getVersion())
                .or(() -> getCalculatedVersion(generateConfig))
                .orElseGet(() -> MigrationFilenameGenerator.getDefaultVersion(zonedDateTime));
        var name = MigrationFilenameGenerator.generateUndoFilename(
                config,
                version,
                getCalculatedDescription(generateConfig)
        );
        return getMigrationRoot(config, generateConfig).resolve(name);
    }

    /**
     * An explicit description wins; if a versioned script is also generated none is inferred,
     * otherwise the latest migration's description is reused, and null leaves the name without a
     * description segment.
     */
    private String getCalculatedDescription(GenerateConfigurationExtension generateConfig) {
        if (generateConfig.getDescription() != null) {
            return generateConfig.getDescription();
        }

        return generateConfig.getTypesSet().contains(MigrationScriptType.VERSIONED)
                ? null
                : latestMigrationDescription;
    }

    private Optional<String> getCalculatedVersion(GenerateConfigurationExtension generateConfig) {
        // Returning empty lets getScriptName fall through to the default version.
        if (latestMigrationVersion == null) {
            return Optional.empty();
        }

        // if we're generating a versioned migration along with the undo, increment version;
        // otherwise use the same version for them both
        return generateConfig.getTypesSet().contains(MigrationScriptType.VERSIONED)
                ? MigrationFilenameGenerator.getNextMigrationVersion(
                        latestMigrationVersion, zonedDateTime, generateConfig.getIncrement())
                : Optional.of(latestMigrationVersion);
    }

}
