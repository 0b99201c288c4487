/*
 * Groups the warnings, included dependencies and changed file names of one result.
 */
package org.flywaydb.comparison.core.models;

import java.util.Collection;

public record ModelSummary(
    Collection<CompareWarning> warnings,
    Collection<String> includedDependencies,
    Collection<String> filesChanged
) {}
