/*
 * Base type for the steps of a generate run. Each subclass turns a comparison into migration
 * scripts through generate, and the subclasses use getMigrationRoot to choose the directory for
 * their scripts.
 */
package org.flywaydb.develop.generate.actions;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

import org.flywaydb.comparison.core.ComparisonPerformer;
import org.flywaydb.comparison.core.models.ComparisonDirection;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.develop.generate.config.GenerateConfigurationExtension;

public abstract class GenerateAction {
    public abstract Collection<GeneratedMigrationScript> generate(final Configuration config,
        ComparisonPerformer comparisonPerformer,
        ComparisonDirection direction,
        Path artifactPath,
        final ProgressLogger progress);

    /**
     * The generate plugin's location wins. When it is null, the filesystem location taken from the
     * Flyway configuration is used, and if neither yields a path a configuration error is thrown.
     */
    static Path getMigrationRoot(final Configuration config, final GenerateConfigurationExtension generateConfig) {
        return Optional.ofNullable(generateConfig.getLocation())
            .map(Path::of)
            .or(() -> MigrationFilenameGenerator.getConfigMigrationFilesystemLocation(config))
            .orElseThrow(() -> new FlywayException("Unable to determine migration location", CoreErrorCode.CONFIGURATION));
    }
}
