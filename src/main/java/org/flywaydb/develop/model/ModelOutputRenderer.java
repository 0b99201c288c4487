package org.flywaydb.develop.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.flywaydb.comparison.core.models.CompareWarning;

/**
 * Renders the blocks of a model summary. Each block ends with a line separator.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ModelOutputRenderer {

    public static String renderDependency(String dependency) {
        return " Added dependency: " + dependency + System.lineSeparator();
    }

    /**
     * Blank lines are dropped. The first line follows "Warning:" and the rest are indented two
     * spaces. An empty message falls back to the type name.
     */
    public static String renderWarning(CompareWarning warning) {
        List<String> lines = Arrays.stream(Objects.toString(warning.message(), "").split("\r?\n")).filter(s -> !s.isEmpty()).toList();

        return " Warning: " + lines.stream().findFirst().orElse(warning.type().getName()) + System.lineSeparator() +
               lines.stream().skip(1).map(l -> "  " + l + System.lineSeparator()).collect(Collectors.joining());
    }
}
