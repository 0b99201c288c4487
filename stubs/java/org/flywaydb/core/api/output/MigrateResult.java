/* Stand-in for the host program's API: the result of migrate(). */
package org.flywaydb.core.api.output;

public class MigrateResult {
    public String flywayVersion;
    public String database;
    public String schemaName;
    public String databaseType;
    public boolean success = true;
    public Exception exceptionObject;
    /** The schema version after migrating, or null when nothing is applied. */
    public String targetSchemaVersion;
    /** Migrations run, or written to the dry-run output. */
    public int migrationsExecuted;

    public MigrateResult(String flywayVersion, String database, String schemaName, String databaseType) {
        this.flywayVersion = flywayVersion;
        this.database = database;
        this.schemaName = schemaName;
        this.databaseType = databaseType;
    }
}
