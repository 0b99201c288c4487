/*
 * Describes one kind of comparison source: handlesSource claims a source string, getSourceName
 * labels it, and createComparisonSource builds it from configuration.
 */
package org.flywaydb.develop.comparison;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.configuration.Configuration;

public interface ComparisonSourceFactory {

    String getSourceName(String source);

    boolean handlesSource(String source);

    ResolvedComparisonSource createComparisonSource(
            String source,
            Configuration config,
            ComparisonSourceArgs sourceArgs,
            ProgressLogger progress);
}
