/*
 * Asks for a comparison of two sources, with an artifact path, metadata, and flags for including
 * definitions and internal objects.
 */
package org.flywaydb.comparison.core;

import java.nio.file.Path;

import org.flywaydb.comparison.core.models.ComparisonMetadata;
import org.flywaydb.comparison.core.models.sources.ComparisonSource;

public record DiffRequest(
    ComparisonSource from,
    ComparisonSource to,
    Path artifactPath,
    ComparisonMetadata metadata,
    boolean includeDefinitions,
    boolean includeInternalObjects
) {
}
