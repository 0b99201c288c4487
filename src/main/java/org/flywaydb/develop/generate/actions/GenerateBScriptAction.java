/*
 * Writes one baseline migration that covers every selected change. It records the change count for
 * telemetry, works out the target path, and stops if that file exists unless forcing is on. It
 * then asks the comparison performer for a versioned script and wraps the result as a single
 * BASELINE script.
 */
package org.flywaydb.develop.generate.actions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.flywaydb.comparison.core.ComparisonPerformer;
import org.flywaydb.comparison.core.GenerateRequest;
import org.flywaydb.comparison.core.models.ComparisonDirection;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.develop.generate.config.GenerateChangeSet;
import org.flywaydb.develop.generate.config.GenerateConfigurationExtension;
import org.flywaydb.develop.generate.config.GenerateTelemetryModel;
import org.flywaydb.develop.generate.config.MigrationScriptType;

@AllArgsConstructor
public class GenerateBScriptAction extends GenerateAction {
    private static final Log LOG = LogFactory.getLog(GenerateBScriptAction.class);
    private GenerateChangeSet changes;
    /**
     * Version used when the generate configuration gives none; it may be null.
     */
    private String latestMigrationVersion;
    private GenerateTelemetryModel telemetryModel;
    /**
     * Source of the default version when neither the configured version nor latestMigrationVersion
     * is set.
     */
    private ZonedDateTime zonedDateTime;

    @Override
    public Collection<GeneratedMigrationScript> generate(final Configuration config,
        final ComparisonPerformer comparisonPerformer,
        final ComparisonDirection direction,
        final Path artifactPath,
        final ProgressLogger progress) {
        final List<String> changeIds = changes.getAllChanges();
        // The count is recorded before the empty check, so a run with no changes still reports 0.
        telemetryModel.setBScriptChanges(changeIds.size());

        if (changeIds.isEmpty()) {
            LOG.info("No changes to generate baseline migration for.");
            return List.of();
        }
        final var generateConfig = config.getPluginRegister()
            .getPlugin(GenerateConfigurationExtension.class);
        // The path is made absolute, so the existence check, the log message and the request all
        // name the same file.
        final var migrationPath = getScriptName(config, generateConfig).toAbsolutePath();

        // An existing file fails the run unless generate.force is set; with force on, the request
        // goes ahead with the same path.
        if (Files.exists(migrationPath) && !generateConfig.isForce()) {
            throw new FlywayException(
                "Baseline script '" + migrationPath + "' already exists. Use -generate.force to overwrite it.",
                CoreErrorCode.ERROR);
        }

        LOG.info("Generating baseline migration: " + migrationPath);
        final var generateRequest = new GenerateRequest(artifactPath, direction, changeIds, migrationPath);
        final var generateResult = comparisonPerformer.generateVersionedMigration(
            config,
            generateRequest,
            progress.subTask("Generate baseline migration")
        );
        
        return List.of(new GeneratedMigrationScript(MigrationScriptType.BASELINE,
            generateResult.location(),
            generateResult.scriptConfigPath(),
            generateResult.includedDependencies(),
            generateResult.warnings()));
    }

    /**
     * With no baseline filename configured, the version falls back from the configured version to
     * latestMigrationVersion to a default built from zonedDateTime, and the generated name is
     * placed under the migration root. A configured name without a directory, such as
     * "B1__init.sql", is also placed under the root, while "sql/B1__init.sql" is returned as
     * given.
     */
    private Path getScriptName(final Configuration config, final GenerateConfigurationExtension generateConfig) {
        if (generateConfig.getBaselineFilename() == null) {
            final var version = Optional
                .ofNullable(generateConfig.getVersion())
                .or(() -> Optional.ofNullable(latestMigrationVersion))
                .orElseGet(() -> MigrationFilenameGenerator.getDefaultVersion(zonedDateTime));
            final var name = MigrationFilenameGenerator.generateBaselineFilename(config,
                version,
                generateConfig.getDescription());
            return getMigrationRoot(config, generateConfig).resolve(name);
        } else {
            final var specifiedFile = Path.of(generateConfig.getBaselineFilename());
            if (specifiedFile.toFile().getParentFile() == null) {
                // if no directory was specified, generate base on the location from the config
                return getMigrationRoot(config, generateConfig).resolve(specifiedFile);
            } else {
                // user has specified a full path. Lets not be too clever..
                return specifiedFile;
            }
        }
    }
}
