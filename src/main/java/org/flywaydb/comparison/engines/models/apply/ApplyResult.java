/*
 * Outcome of an apply, holding an inner result and an error part.
 */
package org.flywaydb.comparison.engines.models.apply;

import java.util.List;

import org.flywaydb.comparison.core.models.ModelSummary;
import org.flywaydb.comparison.engines.models.comparison.ComparisonError;

public record ApplyResult(InnerResult result, ComparisonError error) {
    public record InnerResult(
            List<ComparisonWarning> messages,
            List<ComparisonWarning> warnings,
            List<String> includedDependencies,
            List<String> filesChanged) {
        /**
         * Builds the summary from the warnings, converted to core warnings, plus the dependency
         * and changed-file lists; messages are not carried over.
         */
        public ModelSummary toApplySummary(){
            return new ModelSummary(
                    warnings.stream().map(ComparisonWarning::asWarningMessage).toList(),
                    includedDependencies,
                    filesChanged);
        }
    }
}
