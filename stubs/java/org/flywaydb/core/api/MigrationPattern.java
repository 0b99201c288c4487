/* Stand-in for the host program's API: a cherry-pick pattern, a version ("1.2") or a repeatable's description. */
package org.flywaydb.core.api;

public class MigrationPattern {
    private final String pattern;

    public MigrationPattern(String pattern) {
        this.pattern = pattern.trim();
    }

    public boolean matches(MigrationVersion version, String description) {
        if (version != null) {
            try {
                return MigrationVersion.fromVersion(pattern).equals(version);
            } catch (FlywayException e) {
                return false;
            }
        }
        return description != null && pattern.replace('_', ' ').equals(description);
    }

    @Override
    public String toString() {
        return pattern;
    }
}
