/* Stand-in for the host program's API: one migration as info() reports it. */
package org.flywaydb.core.api;

public interface MigrationInfo {
    MigrationState getState();

    /** Null for repeatable migrations. */
    MigrationVersion getVersion();

    String getDescription();
}
