/*
 * Result of a prepare strategy, recording whether a script was written and carrying its details.
 */
package org.flywaydb.prepare.strategies;

import org.flywaydb.comparison.core.models.GeneratedDeploymentScript;
import org.flywaydb.core.api.output.OperationResult;

public record PrepareStrategyResult(boolean scriptWasGenerated,
                                    GeneratedDeploymentScript generatedDeploymentScript) implements OperationResult {
    public static PrepareStrategyResult createResultWithScript(GeneratedDeploymentScript generatedDeploymentScript) {
        return new PrepareStrategyResult(true, generatedDeploymentScript);
    }

    /**
     * The no-op result still holds a non-null script object whose three fields are null, so
     * scriptWasGenerated, not a null check, tells the two cases apart.
     */
    static PrepareStrategyResult createResultWithNoOp() {
        return new PrepareStrategyResult(false,  new GeneratedDeploymentScript(null, null, null));
    }
}
