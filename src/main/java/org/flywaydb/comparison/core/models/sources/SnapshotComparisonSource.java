/*
 * Comparison source read from a snapshot at a path, with an optional schema list.
 */
package org.flywaydb.comparison.core.models.sources;

import java.nio.file.Path;
import java.util.Collection;

public record SnapshotComparisonSource(Path path, Collection<String> schemas) implements ComparisonSource {

    @Override
    public <T> T visit(ComparisonSourceVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public Collection<String> getSchemas() {
        // toList() makes an unmodifiable copy, so later changes to the stored collection don't
        // show; null stays null.
        return schemas != null ? schemas.stream().toList() : null;
    }
}
