/*
 * Applies changes to a schema model rather than a database. The comparison performer receives the
 * artifact, the model source, the chosen change ids and the direction in one request and updates
 * the model itself. The strategy then copies the performer's warnings, included dependencies and
 * changed files into a new summary.
 */
package org.flywaydb.develop.apply;

import java.nio.file.Path;
import java.util.Collection;

import org.flywaydb.comparison.core.ApplyRequest;
import org.flywaydb.comparison.core.ApplySettings;
import org.flywaydb.comparison.core.ComparisonPerformer;
import org.flywaydb.comparison.core.models.ApplySummary;
import org.flywaydb.comparison.core.models.ComparisonDirection;
import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.comparison.core.models.sources.SchemaModelComparisonSource;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.configuration.Configuration;

class ApplyToSchemaModelStrategy implements ApplyStrategy {
    private final ComparisonPerformer comparisonPerformer;

    @Override
    public boolean accepts(ComparisonSource source) {
        // Accepts only schema model sources, which makes the cast in apply hold.
        return source instanceof SchemaModelComparisonSource;
    }

    @Override
    public ApplySummary apply(Configuration config, Path artifactPath, ComparisonSource target, Collection<String> changes, ComparisonDirection comparisonDirection, ProgressLogger progress) {
        // The two remaining request arguments are fixed values: false, and settings built from
        // null.
        var request = new ApplyRequest(artifactPath, (SchemaModelComparisonSource) target, changes, comparisonDirection,
                false, new ApplySettings(null));
        // The performer builds the summary itself; its warnings become warning messages.
        var summary = this.comparisonPerformer.model(config, request, progress);
        // Unlike the database strategy, this one keeps the changed files reported by the
        // performer.
        return new ApplySummary(summary.warnings().stream().map(ApplyStrategy::toApplyMessage).toList(),
                summary.includedDependencies().stream().toList(), summary.filesChanged().stream().toList());
    }

    public ApplyToSchemaModelStrategy(ComparisonPerformer comparisonPerformer) {
        this.comparisonPerformer = comparisonPerformer;
    }
}
