package org.flywaydb.comparison.core.models;

import java.util.Collection;

/**
 * Represents a migration script that has been generated based on the {@link DiffInfo}
 *
 * @param location Where that migration script has been generated
 */
public record GeneratedMigration(
    String location,
    String scriptConfigPath,
    Collection<String> includedDependencies,
    Collection<CompareWarning> warnings
) {}
