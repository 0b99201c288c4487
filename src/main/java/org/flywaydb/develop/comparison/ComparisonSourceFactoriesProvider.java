/*
 * Supplies the available comparison source factories and the one to use by default.
 */
package org.flywaydb.develop.comparison;

import java.util.Collection;

public interface ComparisonSourceFactoriesProvider {

    Collection<ComparisonSourceFactory> getComparisonSourceFactories();

    ComparisonSourceFactory getDefaultComparisonSourceFactory();
}
