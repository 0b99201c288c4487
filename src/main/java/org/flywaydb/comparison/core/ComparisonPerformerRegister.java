package org.flywaydb.comparison.core;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.CustomLog;
import lombok.NoArgsConstructor;

import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;

/**
 * Static lookups over the configuration's plugin register. The private constructor prevents
 * instances.
 */
@CustomLog
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ComparisonPerformerRegister {

    /**
     * Gets a comparison performer by the artifact path, or throws an exception if not found.
     * @throws FlywayException If no comparison capability found that supports this artifact.
     */
    public static ComparisonPerformer getComparisonPerformerByArtifactOrThrow(Configuration configuration, Path artifactPath) {
        // Empty lookup becomes a CONFIGURATION error naming the path. A missing file has already
        // thrown inside the lookup.
        return getComparisonPerformerByArtifact(configuration, artifactPath)
            .orElseThrow(() -> new FlywayException("Unrecognised flyway diff artifact: " + artifactPath, CoreErrorCode.CONFIGURATION));
    }

    /**
     * Gets a comparison performer by a source and a target, or throws an exception if not found.
     * @throws FlywayException If no comparison capability found that supports both source types.
     */
    public static ComparisonPerformer getComparisonPerformerByPairOrThrow(Configuration configuration,
            ComparisonSource source, ComparisonSource target) {
        // sorted() uses the performers' natural ordering, so that ordering decides which of
        // several matching performers wins. Both sides must be handled by one performer.
        return configuration.getPluginRegister().getPlugins(ComparisonPerformer.class).stream()
            .sorted()
            .filter(p -> p.handlesComparisonSource(configuration, source) && p.handlesComparisonSource(configuration, target))
            .findFirst()
            .orElseThrow(() -> new FlywayException(
                "Unable to compare source and target. No comparison capability found that supports both types.",
                CoreErrorCode.CONFIGURATION));
    }

    /**
     * Returns empty when no performer claims the file, but throws when the file
     * does not exist.
     */
    public static Optional<ComparisonPerformer> getComparisonPerformerByArtifact(Configuration configuration, Path artifactPath) {
        // Checked first so a missing file gets its own message instead of being reported as
        // unrecognised.
        if (!Files.exists(artifactPath)) {
            throw new FlywayException("Flyway diff artifact does not exist: " + artifactPath, CoreErrorCode.CONFIGURATION);
        }

        return configuration.getPluginRegister().getPlugins(ComparisonPerformer.class).stream()
            .sorted()
            .filter(p -> p.handlesArtifact(artifactPath))
            .findFirst();
    }

    /**
     * Considers every ComparisonPerformer. Empty when none handles the source.
     */
    public static Optional<ComparisonPerformer> getComparisonPerformerBySource(Configuration configuration, ComparisonSource source) {
        return getComparisonPerformerBySource(configuration, source, ComparisonPerformer.class);
    }

    /**
     * Filters to instances of clazz before sorting, so only performers of that type can be
     * returned.
     */
    public static Optional<ComparisonPerformer> getComparisonPerformerBySource(Configuration configuration, ComparisonSource source, Class<? extends ComparisonPerformer> clazz) {
        return configuration.getPluginRegister().getPlugins(ComparisonPerformer.class).stream()
            .filter(clazz::isInstance)
            .sorted()
            .filter(p -> p.handlesComparisonSource(configuration, source))
            .findFirst();
    }
}
