/*
 * Input to generateRepeatable: a diff path, a direction, and a map from string keys to repeatable
 * file paths.
 */
package org.flywaydb.comparison.core;

import java.nio.file.Path;
import java.util.Map;

import org.flywaydb.comparison.core.models.ComparisonDirection;

public record GenerateRepeatableRequest(
    Path diffPath,
    ComparisonDirection comparisonDirection,
    Map<String, Path> repeatableFilePaths

) { }
