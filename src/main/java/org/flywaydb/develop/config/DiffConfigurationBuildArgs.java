/*
 * Immutable bundle of build-database settings, built by DiffConfigurationExtension and passed to
 * the build database resolver.
 */
package org.flywaydb.develop.config;

import java.util.List;

import org.flywaydb.core.api.MigrationVersion;

public record DiffConfigurationBuildArgs(String environment,
                                         MigrationVersion version,
                                         List<String> cherryPick,
                                         boolean rebuild) {
}
