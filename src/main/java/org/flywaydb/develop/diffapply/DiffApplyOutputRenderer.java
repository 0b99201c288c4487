/*
 * Formats a DiffApplySummary as the log text printed after diffApply. A header naming the target
 * is followed by one line per warning, then per added dependency, then per changed file, with the
 * files sorted.
 */
package org.flywaydb.develop.diffapply;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.flywaydb.comparison.core.models.DiffApplySummary;
import org.flywaydb.comparison.core.models.DiffApplyWarning;

public class DiffApplyOutputRenderer {

	public String render(String target, DiffApplySummary summary) {
		Stream<String> files = summary.filesChanged()
			.stream()
			.sorted()
			.map(this::renderFileChanged);

		Stream<String> warnings = summary.warnings()
			.stream()
			.map(DiffApplyOutputRenderer::renderWarning);

		Stream<String> dependencies = summary.includedDependencies()
        .stream()
        .map(DiffApplyOutputRenderer::renderDependency);

		// trim drops the trailing line separator, so an empty summary renders as just "Applied to"
		// and the target.
		return ("Applied to " + target + System.lineSeparator() +
				warnings.collect(Collectors.joining()) +
				dependencies.collect(Collectors.joining()) +
				files.collect(Collectors.joining())).trim();
	}

	private String renderFileChanged(String file) {
		return " File updated: " + file + System.lineSeparator();
	}

	public static String renderDependency(String dependency) {
		return " Added dependency: " + dependency + System.lineSeparator();
	}

	public static String renderWarning(DiffApplyWarning warning) {
		// Message lines are split on LF or CRLF and blank lines are removed, so "A\n\nB" gives "
		// Warning: A" followed by "  B". An empty message falls back to the warning type's name.
		List<String> lines = Arrays.stream(warning.message().split("\r?\n")).filter(s -> !s.isEmpty()).toList();

		return " Warning: " + lines.stream().findFirst().orElse(warning.type().getName()) + System.lineSeparator() +
			   lines.stream().skip(1).map(l -> "  " + l + System.lineSeparator()).collect(Collectors.joining());
	}
}
