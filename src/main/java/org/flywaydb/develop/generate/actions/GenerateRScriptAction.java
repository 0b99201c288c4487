/*
 * Writes one repeatable migration for each changed object selected for repeatable generation. It
 * records the object count for telemetry and maps each difference id to a target file under the
 * migration root, named after the object. It hands that map to the comparison performer and wraps
 * each returned migration as a REPEATABLE script. Nothing is generated when no objects are
 * selected.
 */
package org.flywaydb.develop.generate.actions;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.flywaydb.comparison.core.ComparisonPerformer;
import org.flywaydb.comparison.core.GenerateRepeatableRequest;
import org.flywaydb.comparison.core.models.ComparisonDirection;
import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.comparison.core.models.GeneratedMigration;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.develop.generate.config.GenerateChangeSet;
import org.flywaydb.develop.generate.config.GenerateConfigurationExtension;
import org.flywaydb.develop.generate.config.GenerateTelemetryModel;
import org.flywaydb.develop.generate.config.MigrationScriptType;

@AllArgsConstructor
public class GenerateRScriptAction extends GenerateAction {
    private static final Log LOG = LogFactory.getLog(GenerateRScriptAction.class);
    private GenerateChangeSet changes;
    private GenerateTelemetryModel telemetryModel;

    @Override
    public Collection<GeneratedMigrationScript> generate(final Configuration config,
        final ComparisonPerformer comparisonPerformer,
        final ComparisonDirection direction,
        final Path artifactPath,
        final ProgressLogger progress) {
        final List<Difference> changeObjects = changes.getRepeatableObjects();
        // The count is recorded before the empty check, so telemetry sees 0 when nothing is
        // generated.
        telemetryModel.setRepeatableChanges(changeObjects.size());

        if (changeObjects.isEmpty()) {
            // The extra warning fires only when no repeatable types were set at all, and it points
            // the user to the option that selects them.
            if (changes.getRepeatableTypes().isEmpty()) {
                LOG.warn("No repeatable object types were specified using the 'generate.repeatableObjectTypes' "
                    + "parameter. Please specify the object types you want to generate repeatable migrations for.");
            }
            LOG.info("No changes to generate repeatable migration for.");
            return List.of();
        }

        final var generateConfig = config.getPluginRegister()
            .getPlugin(GenerateConfigurationExtension.class);
        // Collectors.toMap throws IllegalStateException if two differences share an id, so ids
        // must be unique within the change set.
        final Map<String, Path> repeatableFiles = changeObjects.stream()
            .collect(Collectors.toMap(Difference::id,
                difference -> calculateScriptPath(config, generateConfig, difference)));

        LOG.info("Generating repeatable migrations");
        final var generateRepeatableRequest =
            new GenerateRepeatableRequest(artifactPath, direction, repeatableFiles);
        final Collection<GeneratedMigration> repeatableMigrations = comparisonPerformer.generateRepeatable(
            config,
            generateRepeatableRequest,
            progress.subTask("Generate repeatable migration")
        );

        // Each returned migration keeps its location, config path, dependencies and warnings, and
        // only its script type is set here.
        return repeatableMigrations.stream()
            .map(migration -> new GeneratedMigrationScript(
                MigrationScriptType.REPEATABLE, migration.location(), migration.scriptConfigPath(),
                migration.includedDependencies(), migration.warnings()
            ))
            .toList();
    }

    private Path calculateScriptPath(final Configuration config, final GenerateConfigurationExtension generateConfig, final Difference difference) {
        // The name comes from the source object when it is present and otherwise from the target,
        // so a difference that exists on only one side still gets a name.
        String filename = Optional.ofNullable(difference.from()).orElse(difference.to()).fullName();
        filename = MigrationFilenameGenerator.generateRepeatableFilename(config, sanitizeName(filename));
        return getMigrationRoot(config, generateConfig).resolve(filename).toAbsolutePath();
    }

    /**
     * Rejected characters are dropped rather than replaced, so "sales.a:b" becomes "sales.ab". A
     * name made only of rejected characters yields an empty string.
     */
    private String sanitizeName(final String filename) {
        final var stringBuilder = new StringBuilder();
        for(char c : filename.toCharArray()) {
            if(isValidCharacter(c)) {
                stringBuilder.append(c);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Dots, spaces and letters outside ASCII pass through; only ISO control characters and the
     * nine listed characters are removed.
     */
    private boolean isValidCharacter(final char codePoint) {
        // rejects control characters and characters that are problematic in file names
        return !Character.isISOControl(codePoint) &&
            codePoint != '\"' &&
            codePoint != '*' &&
            codePoint != '/' &&
            codePoint != ':' &&
            codePoint != '<' &&
            codePoint != '>' &&
            codePoint != '?' &&
            codePoint != '\\' &&
            codePoint != '|';
    }
}
