/*
 * Builds the engine request for each comparison operation from the Flyway configuration plus that
 * operation's sources, paths and options. Every method returns an EngineRequest wrapping an
 * operation-specific payload. A compare request takes an artifact path, and the read-result,
 * apply, script-generation and diff-text methods each take a diff or artifact path in turn.
 */
package org.flywaydb.comparison.engines.requests;

import java.nio.file.Path;
import java.util.Collection;

import org.flywaydb.comparison.core.ApplySettings;
import org.flywaydb.comparison.core.models.ComparisonMetadata;
import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.comparison.engines.models.EngineRequest;
import org.flywaydb.core.api.configuration.Configuration;

/**
 * A common interface to map from the supported parameters per strategy
 * to the contract of the comparison engine
 */
public interface ComparisonRequestFactory {

    /**
     * The output path is where the snapshot of the given source is to be written.
     */
    EngineRequest createSnapshotRequest(Configuration config, ComparisonSource comparisonSource, Path output);

    EngineRequest createReadResultRequest(Configuration config, Path artifactPath);

    /**
     * The two flags and the metadata are handed to the implementation alongside both sources and
     * the artifact path.
     */
    EngineRequest createCompareRequest(Configuration config, ComparisonSource comparisonSourceA, ComparisonSource comparisonSourceB, Path artifactPath, boolean fetchDiffText, boolean includeInternalObjects, ComparisonMetadata metadata);

    EngineRequest createApplyRequest(Configuration config, Path diffPath, ComparisonSource comparisonSourceTarget, Collection<String> changes, boolean dryRun, ApplySettings applySettings);

    /**
     * Either script path may be null, as the Oracle implementation shows.
     */
    EngineRequest createGenerateScriptsRequest(
            Configuration config,
            Path diffPath,
            Collection<String> changeIds,
            Path scriptsPath,
            Path undoScriptsPath);

    /**
     * Takes object-detail change ids instead of change ids and no output paths.
     */
    EngineRequest createGenerateRepeatableScriptsRequest(
            Configuration config,
            Path diffPath,
            Collection<String> objectDetailsChanges);

    EngineRequest createReadDiffTextRequest(Configuration config, Path diffPath, Collection<String> changes);
}
