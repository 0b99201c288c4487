/*
 * Formats differences as a text table with one row per difference, sorted by change type, object
 * type, schema and name. An empty collection renders the "No differences found" message.
 */
package org.flywaydb.develop.diff;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.core.internal.util.AsciiTable;
import org.flywaydb.core.internal.util.StringUtils;

class DiffOutputRenderer {
    String render(Collection<Difference> differences) {
        var columns = List.of(
                StringUtils.rightPad("Id", 27, ' '),
                "Change",
                "Object Type",
                "Schema",
                "Name"
        );

        // The sort keys follow the last four columns, and the first two use their natural
        // ordering.
        Comparator<Difference> comparator = Comparator
                .comparing(Difference::differenceType)
                .thenComparing(Difference::objectType)
                .thenComparing(DiffOutputRenderer::getSchema)
                .thenComparing(DiffOutputRenderer::getName);

        var rows = differences
                .stream()
                .sorted(comparator)
                .map(d -> List.of(
                        d.id(),
                        d.differenceType().getType(),
                        d.objectType(),
                        getSchema(d),
                        getName(d)
                ))
                .toList();

        return new AsciiTable(columns, rows, true, "", "No differences found").render();
    }

    /**
     * Uses the from side when present, else the to side, so an added object still shows its
     * schema. A null schema becomes "" so the comparator never compares null.
     */
    private static String getSchema(Difference difference) {
        var schema = difference.from() != null ? difference.from().schema() : difference.to().schema();
        return schema == null ? "" : schema;
    }

    /**
     * Same fallback as getSchema, applied to the object name.
     */
    private static String getName(Difference difference) {
        var name = difference.from() != null ? difference.from().name() : difference.to().name();
        return name == null ? "" : name;
    }
}
