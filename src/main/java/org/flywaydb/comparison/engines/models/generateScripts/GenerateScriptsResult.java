/*
 * Pairs an inner result with a ComparisonError. Nothing here checks which of the two is set, so
 * callers must handle either being null.
 */
package org.flywaydb.comparison.engines.models.generateScripts;

import org.flywaydb.comparison.engines.models.comparison.ComparisonError;

public record GenerateScriptsResult(GenerateScriptsResult.InnerResult result, ComparisonError error) {

    /**
     * Holds summaries for the deployment script, the undo script and the per-object details.
     */
    public record InnerResult(DeploymentDetailsSummary deploymentDetailsSummary,
                              DeploymentDetailsSummary undoDetailsSummary, ObjectDetailsSummary objectDetailsSummary) {
    }
}
