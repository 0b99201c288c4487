/*
 * Inputs for one build-database resolution; a null cherry-pick means none, while an empty one
 * migrates nothing.
 */
package org.flywaydb.develop.builddatabase;

import java.util.Collection;

import org.flywaydb.core.api.MigrationVersion;

public record BuildDatabaseArgs(String environment, MigrationVersion version, Collection<String> cherryPick,
                                boolean rebuild) {
}
