/*
 * Empty side of a comparison that still names the schemas to compare.
 */
package org.flywaydb.comparison.core.models.sources;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public record EmptyComparisonSource(List<String> schemas) implements ComparisonSource {

    @Override
    public <T> T visit(ComparisonSourceVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public Collection<String> getSchemas() {
        // Null stays null; otherwise callers get a read-only view, so later changes to the
        // record's list still show through.
        return schemas != null ? Collections.unmodifiableList(schemas) : null;
    }
}
