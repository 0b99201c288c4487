/*
 * Bundles the inputs of a model run: an artifact path, a schema model target, selected change
 * strings, comparison direction, dry-run flag and settings.
 */
package org.flywaydb.comparison.core;

import java.nio.file.Path;
import java.util.Collection;

import org.flywaydb.comparison.core.models.ComparisonDirection;
import org.flywaydb.comparison.core.models.sources.SchemaModelComparisonSource;

public record ApplyRequest(
    Path artifactPath,
    SchemaModelComparisonSource target,
    Collection<String> changes,
    ComparisonDirection comparisonDirection,
    boolean dryRun,
    ApplySettings settings
) {}
