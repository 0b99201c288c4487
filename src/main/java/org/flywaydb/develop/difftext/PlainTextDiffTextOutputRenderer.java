/*
 * Renders differences as unified-diff text. The collection is sorted, each difference appends a
 * header pair and its definition lines to one shared buffer, and the final newline is trimmed.
 * Subclasses override the per-difference render and inherit the sorting and trimming.
 */
package org.flywaydb.develop.difftext;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.Patch;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.comparison.core.models.DifferenceObject;

@NoArgsConstructor(access = AccessLevel.PACKAGE)
class PlainTextDiffTextOutputRenderer implements DiffTextOutputRenderer {

    @Override
    public String render(Collection<Difference> differences) {
        // Sorts by object type, then schema, then name, reading from() and falling back to to()
        // when from() is null; a null schema sorts as "", so it comes before "app".
        final Comparator<Difference> comparator = Comparator.comparing(Difference::objectType)
                .thenComparing(d -> Optional.ofNullable(Optional.ofNullable(d.from()).orElse(d.to()).schema()).orElse(""))
                .thenComparing(d -> Optional.ofNullable(d.from()).orElse(d.to()).name());
        final StringBuffer buffer = new StringBuffer();
        differences.stream()
                .sorted(comparator)
                .forEach(d -> render(d, buffer));
        // A non-empty buffer ends with the newline every render step appends, so the trim below
        // removes exactly that.
        if (buffer.isEmpty()) return "No differences to display";
        // Drop the trailing newline
        buffer.setLength(buffer.length() - 1);
        return buffer.toString();
    }

    void render(Difference difference, StringBuffer buffer) {
        final Optional<DifferenceObject> newVal = Optional.ofNullable(difference.from());
        final Optional<DifferenceObject> oldVal = Optional.ofNullable(difference.to());
        final String oldName = oldVal.map(x -> difference.objectType()
                + "/" + x.fullName() + " (" + difference.id() + ")"
        ).orElse("none");
        final String newName = newVal.map(x -> difference.objectType()
                + "/" + x.fullName() + " (" + difference.id() + ")"
        ).orElse("none");
        // A missing side becomes an empty list, so every line of the other side appears in a
        // single change.
        final List<String> oldLines = oldVal.map(DifferenceObject::definition)
                .map(d -> d.split("\n"))
                .map(Arrays::asList)
                .orElseGet(List::of);
        final List<String> newLines = newVal.map(DifferenceObject::definition)
                .map(d -> d.split("\n"))
                .map(Arrays::asList)
                .orElseGet(List::of);

        // This patch feeds the unified-diff generator below, whose context is the longer line
        // count; e.g. 3 old and 5 new lines give context 5, so one hunk spans both definitions.
        final Patch<String> diff = DiffUtils.diff(oldLines, newLines);
        // Identical definitions produce no unified diff, so the headers and the unchanged lines,
        // each prefixed with a space, are written by hand.
        if (diff.getDeltas().isEmpty()) {
            buffer.append("--- ").append(oldName).append('\n');
            buffer.append("+++ ").append(newName).append('\n');

            oldLines.forEach(line -> buffer.append(' ').append(line).append('\n'));
            return;
        }

        // Context covers the whole definition, so hunk headers are left out
        final List<String> unifiedDiff = UnifiedDiffUtils.generateUnifiedDiff(
                oldName,
                newName,
                oldLines,
                diff,
                Math.max(oldLines.size(), newLines.size())
        );
        // Only the @@ lines are removed; the ---/+++ headers and the lines prefixed with a space,
        // minus or plus pass through.
        unifiedDiff.stream()
                .filter(line -> !line.startsWith("@@"))
                .forEach(line -> buffer.append(line).append('\n'));
    }
}
