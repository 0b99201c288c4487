/*
 * Renders a difference as a colored, merged line diff for terminals. It reuses the plain
 * renderer's sorting and joining through the inherited render(Collection) and overrides only the
 * per-difference step. The word-level row generator is built once in createAnsiRenderer and shared
 * by every difference rendered.
 */
package org.flywaydb.develop.difftext;

import com.github.difflib.text.DiffRowGenerator;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.comparison.core.models.DifferenceObject;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
class ANSIDiffTextOutputRenderer extends PlainTextDiffTextOutputRenderer {
    /**
     * Terminal escape sequences that style text; ANSI_RESET ends whatever styling the other two
     * started.
     */
    static final String ANSI_RESET = "\u001B[0m";
    static final String ANSI_OPEN_OLD = "\u001B[1;31m";
    static final String ANSI_OPEN_NEW = "\u001B[1;33m";

    private final DiffRowGenerator diffRowGenerator;

    /**
     * The tag functions get true for an opening marker and false for a closing one, so each
     * changed word is wrapped as style-open, word, reset.
     */
    static ANSIDiffTextOutputRenderer createAnsiRenderer() {
        final DiffRowGenerator generator = DiffRowGenerator.create()
                .showInlineDiffs(true)
                .inlineDiffByWord(true)
                .mergeOriginalRevised(true)
                .oldTag(f -> f ? ANSI_OPEN_OLD : ANSI_RESET)
                .newTag(f -> f ? ANSI_OPEN_NEW : ANSI_RESET)
                .build();
        return new ANSIDiffTextOutputRenderer(generator);

    }

    @Override
    void render(Difference difference, StringBuffer buffer) {
        // The --- header and old lines come from to(), and the +++ header and new lines come from
        // from(); an absent side prints "none" and adds no lines.
        final Optional<DifferenceObject> newVal = Optional.ofNullable(difference.from());
        final Optional<DifferenceObject> oldVal = Optional.ofNullable(difference.to());
        final String oldName = "--- " + oldVal.map(x -> difference.objectType()
                + "/" + x.fullName() + " (" + difference.id() + ")"
        ).orElse("none");
        final String newName = "+++ " + newVal.map(x -> difference.objectType()
                + "/" + x.fullName() + " (" + difference.id() + ")"
        ).orElse("none");
        buffer.append(ANSI_OPEN_OLD).append(oldName).append(ANSI_RESET).append('\n');
        buffer.append(ANSI_OPEN_NEW).append(newName).append(ANSI_RESET).append('\n');
        final Optional<List<String>> oldLines = oldVal.map(DifferenceObject::definition)
                .map(d -> d.split("\n"))
                .map(Arrays::asList);
        final Optional<List<String>> newLines = newVal.map(DifferenceObject::definition)
                .map(d -> d.split("\n"))
                .map(Arrays::asList);
        // Each output row ends with a newline, which the inherited render(Collection) relies on
        // when it trims the last character.
        renderRows(oldLines.orElse(List.of()), newLines.orElse(List.of()), buffer);
    }

    private void renderRows(List<String> oldLines, List<String> newLines, StringBuffer buffer) {
        // With mergeOriginalRevised the old line holds both versions with inline markup
        diffRowGenerator.generateDiffRows(oldLines, newLines)
                .forEach(r -> buffer.append(r.getOldLine()).append('\n'));
    }
}
