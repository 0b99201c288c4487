/*
 * Everything the engine needs for one comparison: both sources, schema mapping, exclusion filters,
 * where to write the comparison, engine settings, whether to fetch difference text, and caller
 * metadata.
 */
package org.flywaydb.comparison.engines.models.comparison;

import java.util.Collection;
import java.util.Map;

import org.flywaydb.comparison.core.models.ComparisonMetadata;
import org.flywaydb.comparison.engines.models.FilterExpression;
import org.flywaydb.comparison.engines.models.sources.ComparisonSourceModel;

public record CompareRequest(
        String projectId,
        ComparisonSourceModel source,
        ComparisonSourceModel target,
        Map<String, String> schemaMapping,
        Collection<FilterExpression> excludes,
        String outputComparisonPath,
        ComparisonSettings comparisonSettings,
        boolean fetchDiffText,
        ComparisonMetadata userData
) {}
