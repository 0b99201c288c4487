/*
 * Applies selected changes to a schema model target by building an ApplyRequest and handing it to
 * a ComparisonPerformer, then repackaging the performer's result as a DiffApplySummary. The
 * strategy is picked through accepts, and apply depends on that check having passed.
 */
package org.flywaydb.develop.diffapply;

import java.nio.file.Path;
import java.util.Collection;

import org.flywaydb.comparison.core.ApplyRequest;
import org.flywaydb.comparison.core.ApplySettings;
import org.flywaydb.comparison.core.ComparisonPerformer;
import org.flywaydb.comparison.core.models.ComparisonDirection;
import org.flywaydb.comparison.core.models.DiffApplySummary;
import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.comparison.core.models.sources.SchemaModelComparisonSource;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.configuration.Configuration;

class DiffApplyToSchemaModelStrategy implements DiffApplyStrategy {

    /**
     * Set once by the constructor and used by every apply call.
     */
    private final ComparisonPerformer comparisonPerformer;

    @Override
    public boolean accepts(ComparisonSource comparisonSource) {
        // Subclasses also match, and a null source gives false.
        return comparisonSource instanceof SchemaModelComparisonSource;
    }

    @Override
    public DiffApplySummary apply(Configuration configuration,
                                  Path artifactPath,
                                  ComparisonSource targetModel,
                                  Collection<String> changes,
                                  ComparisonDirection comparisonDirection, ProgressLogger progress) {
        // The cast throws ClassCastException unless the target passed accepts.
        var applyRequest = new ApplyRequest(
                artifactPath,
                (SchemaModelComparisonSource) targetModel,
                changes,
                comparisonDirection, false, new ApplySettings(null));

        // The performer's summary is returned with its warnings as DiffApplyWarnings.
        var summary = comparisonPerformer.model(configuration, applyRequest, progress);
        // Only the warnings are converted, into an unmodifiable list in the same order;
        // dependencies and changed files pass through as returned.
        return new DiffApplySummary(summary.warnings().stream().map(DiffApplyStrategy::toDiffApplyWarning).toList(),
                summary.includedDependencies(), summary.filesChanged());
    }

    public DiffApplyToSchemaModelStrategy(ComparisonPerformer comparisonPerformer) {
        this.comparisonPerformer = comparisonPerformer;
    }
}
