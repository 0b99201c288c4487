package org.flywaydb.develop.resolution;

/**
 * How the build database of a "migrations" source was prepared. migrationState is taken before
 * migrating.
 */
public record BuildDatabasePreparationInfo(
        String source,
        String provisioner,
        BuildDatabaseMigrationState migrationState,
        boolean reprovisioned,
        String schemaVersion,
        int migrationsExecuted)
        implements ComparisonSourcePreparationInfo {}
