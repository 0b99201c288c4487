package org.flywaydb.develop.comparison;

import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.develop.resolution.ComparisonSourcePreparationInfo;

/**
 * preparationInfo is null for every source except the migrations build database.
 */
public record ResolvedComparisonSource(
        ComparisonSource source, ComparisonSourcePreparationInfo preparationInfo) {}
