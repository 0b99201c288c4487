/*
 * Shared input of versioned-migration and deployment-script generation: diff path, direction,
 * selected change strings and script path.
 */
package org.flywaydb.comparison.core;

import java.nio.file.Path;
import java.util.Collection;

import org.flywaydb.comparison.core.models.ComparisonDirection;

public record GenerateRequest(
    Path diffPath,
    ComparisonDirection comparisonDirection,
    Collection<String> changes,
    Path scriptPath
) { }
