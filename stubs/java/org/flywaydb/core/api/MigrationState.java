/* Stand-in for the host program's API: the state of a migration as info() reports it. */
package org.flywaydb.core.api;

public enum MigrationState {
    PENDING("Pending"),
    SUCCESS("Success"),
    BASELINE("Baseline"),
    FAILED("Failed"),
    MISSING_SUCCESS("Missing"),
    MISSING_FAILED("Failed (Missing)"),
    FUTURE_SUCCESS("Future"),
    FUTURE_FAILED("Failed (Future)"),
    /** Resolved, not applied, and older than the current version (out of order). */
    IGNORED("Ignored"),
    /** Resolved, not applied, and not newer than the baseline. */
    BELOW_BASELINE("Below Baseline");

    private final String displayName;

    MigrationState(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
