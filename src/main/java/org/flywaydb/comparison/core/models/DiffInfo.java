/*
 * Pairs the differences found by a comparison with its metadata.
 */
package org.flywaydb.comparison.core.models;

import java.util.Collection;

public record DiffInfo(
    Collection<Difference> differences,
    ComparisonMetadata metadata
) {}
