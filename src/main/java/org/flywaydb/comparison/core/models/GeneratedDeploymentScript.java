package org.flywaydb.comparison.core.models;

import java.util.Collection;

/**
 * Represents a deployment script that has been generated based on the {@link DiffInfo}
 *
 * @param location Where that deployment script has been generated
 */
public record GeneratedDeploymentScript(
    String location,
    Collection<String> includedDependencies,
    Collection<CompareWarning> warnings
) {}
