/*
 * Counts a build database's migrations by state from one MigrationInfoService.
 */
package org.flywaydb.develop.resolution;

import java.util.Arrays;
import java.util.Set;

import org.flywaydb.core.api.MigrationInfoService;
import org.flywaydb.core.api.MigrationState;

/**
 * Migration counts of a build database as read by info.
 */
public record BuildDatabaseMigrationState(int pending, int applied, int failed, int total) {

    /**
     * Any of these three states counts as failed.
     */
    private static final Set<MigrationState> FAILED_STATES =
            Set.of(MigrationState.FAILED, MigrationState.MISSING_FAILED, MigrationState.FUTURE_FAILED);

    /**
     * Pending and failed are counted over all(), applied is the length of applied(), and total is
     * the size of all().
     */
    public static BuildDatabaseMigrationState from(final MigrationInfoService info) {
        final var all = Arrays.asList(info.all());
        return new BuildDatabaseMigrationState(
                (int) all.stream().filter(x -> x.getState() == MigrationState.PENDING).count(),
                info.applied().length,
                (int) all.stream().filter(x -> FAILED_STATES.contains(x.getState())).count(),
                all.size());
    }
}
