/*
 * Describes what to do with a build database (reprovision, migrate or nothing) plus the schema
 * version to report. Instances come only from the three factory methods, since the constructor is
 * private.
 */
package org.flywaydb.develop.builddatabase;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
class BuildDatabaseUpdateAction {

    private enum UpdateAction {
        MIGRATE, REPROVISION, NOOP
    }

    private UpdateAction action;

    @Getter
    private String schemaVersion;

    public boolean isMigrate() {
        return this.action == UpdateAction.MIGRATE;
    }

    boolean isReprovision() {
        return this.action == UpdateAction.REPROVISION;
    }

    boolean isNoOp() {
        return this.action == UpdateAction.NOOP;
    }

    static BuildDatabaseUpdateAction makeReprovision() {
        return new BuildDatabaseUpdateAction(UpdateAction.REPROVISION, null);
    }

    static BuildDatabaseUpdateAction makeMigrate(final String schemaVersion) {
        return new BuildDatabaseUpdateAction(UpdateAction.MIGRATE, schemaVersion);
    }

    static BuildDatabaseUpdateAction makeNoOp(final String schemaVersion) {
        return new BuildDatabaseUpdateAction(UpdateAction.NOOP, schemaVersion);
    }
}
