/*
 * Comparison source read from a schema model at a path, with an optional schema list.
 */
package org.flywaydb.comparison.core.models.sources;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public record SchemaModelComparisonSource(Path path, List<String> schemas) implements ComparisonSource {
    @Override
    public <T> T visit(ComparisonSourceVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public Collection<String> getSchemas() {
        // Null means no schema list was given; otherwise the result is a read-only view over the
        // record's list, not a copy.
        return schemas != null ? Collections.unmodifiableList(schemas) : null;
    }
}
