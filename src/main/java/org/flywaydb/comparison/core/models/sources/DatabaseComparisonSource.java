/*
 * Comparison source backed by a resolved environment, whose schemas are taken from that
 * environment.
 */
package org.flywaydb.comparison.core.models.sources;

import java.util.Collection;

import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;

public record DatabaseComparisonSource(ResolvedEnvironment environment) implements ComparisonSource {

    @Override
    public <T> T visit(ComparisonSourceVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public Collection<String> getSchemas() {
        // Returns the environment's collection as it is, without the wrapping that the list-based
        // sources use.
        return environment.getSchemas();
    }
}
