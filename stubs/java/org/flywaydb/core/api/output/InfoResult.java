/* Stand-in for the host program's API: the summary of info(). */
package org.flywaydb.core.api.output;

public class InfoResult {
    /** The current schema version, or null when nothing is applied. */
    public String schemaVersion;

    public InfoResult(String schemaVersion) {
        this.schemaVersion = schemaVersion;
    }
}
