/* Stand-in for the host program's API: a migration found in the configured locations. */
package org.flywaydb.core.api.resolver;

import org.flywaydb.core.api.MigrationVersion;

public interface ResolvedMigration {
    /** Null for repeatable migrations. */
    MigrationVersion getVersion();

    String getDescription();

    /** The file name relative to its location, as recorded in the schema history table. */
    String getScript();

    Integer getChecksum();

    /** The file's absolute path. */
    String getPhysicalLocation();
}
