/*
 * Supplies a fixed list of four comparison source factories and a separate database-backed default
 * factory. Both are built once when the class loads and are shared by every instance.
 */
package org.flywaydb.develop.comparison;

import java.util.Collection;
import java.util.List;

public class ComparisonSourceFactoriesProviderImpl implements ComparisonSourceFactoriesProvider {
    /**
     * List.of keeps this order and rejects changes, so callers that get it from the getter cannot
     * add or remove factories.
     */
    private static final Collection<ComparisonSourceFactory> COMPARISON_SOURCE_FACTORIES = List.of(
            new EmptyComparisonSourceFactory(),
            new SchemaModelComparisonSourceFactory(),
            new SnapshotComparisonSourceFactory(),
            new DatabaseComparisonSourceFactory()
    );

    private static final ComparisonSourceFactory DEFAULT_COMPARISON_SOURCE_FACTORY = new DatabaseComparisonSourceFactory();

    @Override
    public Collection<ComparisonSourceFactory> getComparisonSourceFactories() {
        return COMPARISON_SOURCE_FACTORIES;
    }

    @Override
    public ComparisonSourceFactory getDefaultComparisonSourceFactory() {
        return DEFAULT_COMPARISON_SOURCE_FACTORY;
    }
}
