/*
 * Result of a prepare run. It is returned to the caller as an OperationResult and read by the
 * output renderer.
 */
package org.flywaydb.prepare;

import java.util.Collection;

import org.flywaydb.comparison.core.models.CompareWarning;
import org.flywaydb.core.api.output.OperationResult;

public record PrepareResult(boolean scriptWasGenerated, String scriptFilename, Collection<String> includedDependencies, Collection<CompareWarning> warnings) implements OperationResult {
    public static PrepareResult createResultWithScript(final String scriptFilename, final Collection<String> includedDependencies, final Collection<CompareWarning> warnings) {
        return new PrepareResult(true, scriptFilename, includedDependencies, warnings);
    }

    /**
     * No script was generated, so filename, dependencies and warnings are all null. Readers check
     * scriptWasGenerated or test for null before using them.
     */
    public static PrepareResult createResultWithNoOp() {
        return new PrepareResult(false, null, null, null);
    }
}
