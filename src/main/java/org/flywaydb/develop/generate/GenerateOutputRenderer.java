/*
 * Turns a GenerateResult into console text. Each generated script becomes a block that names its
 * location, then an optional configuration path, then its rendered warnings and dependencies. The
 * blocks are joined with no separator between them.
 */
package org.flywaydb.develop.generate;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.flywaydb.develop.generate.actions.GeneratedMigrationScript;
import org.flywaydb.develop.model.ModelOutputRenderer;

class GenerateOutputRenderer {
    String render(final GenerateResult generateResult) {
        // The joined text is trimmed, which drops the line separator that ends the last block; an
        // empty script collection renders as an empty string.
        return generateResult.scripts()
            .stream()
            .map(this::renderScript).collect(Collectors.joining()).trim();
    }

    private String renderScript(final GeneratedMigrationScript script) {
        final Stream<String> warnings = script.warnings().stream().map(ModelOutputRenderer::renderWarning);
        final Stream<String> dependencies = script.includedDependencies()
            .stream()
            .map(ModelOutputRenderer::renderDependency);

        // The configuration line appears only when a path is present, and its leading space
        // indents it under the "Generated:" line.
        final String config = script.scriptConfigPath() != null ?
            " Generated configuration: " + script.scriptConfigPath() + System.lineSeparator() : "";

        return "Generated: " + script.location() + System.lineSeparator() +
            config +
            warnings.collect(Collectors.joining()) +
            dependencies.collect(Collectors.joining()
            );
    }
}
