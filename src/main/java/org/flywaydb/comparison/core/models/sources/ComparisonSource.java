/*
 * Common view of comparison inputs: visitor dispatch plus their schema names.
 */
package org.flywaydb.comparison.core.models.sources;

import java.util.Collection;

public interface ComparisonSource {
    <T> T visit(ComparisonSourceVisitor<T> visitor);

    Collection<String> getSchemas();
}
