/*
 * Turns a PrepareResult into the text logged after a prepare run. That text is either a
 * no-differences notice, or the script filename followed by the rendered warnings and included
 * dependencies.
 */
package org.flywaydb.prepare;

import java.util.stream.Collectors;

import org.flywaydb.comparison.core.models.CompareWarning;
import org.flywaydb.develop.model.ModelOutputRenderer;

class PrepareOutputRenderer {
    String render(final PrepareResult result) {
        if (!result.scriptWasGenerated()) {
            return "No script generated: there were no differences detected between the source and target.";
        }

        // Warnings of type NO_TRANSACTION are left out of the summary, and a null collection
        // renders as nothing.
        final String warnings = result.warnings() == null
                ? ""
                : result.warnings()
                        .stream()
                        .filter(x -> x.type() != CompareWarning.WarningType.NO_TRANSACTION)
                        .map(ModelOutputRenderer::renderWarning)
                        .collect(Collectors.joining());
        final String dependencies = result.includedDependencies() == null
                ? ""
                : result.includedDependencies()
                        .stream()
                        .map(ModelOutputRenderer::renderDependency)
                        .collect(Collectors.joining());

        // Only the dependency block has trailing whitespace stripped, so the logged message does
        // not end in blank space.
        return "Generated: " + result.scriptFilename()
            + System.lineSeparator()
            + warnings
            + dependencies.stripTrailing();
    }
}
