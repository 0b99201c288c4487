/*
 * Immutable result of one script generation, carrying its kind, its location and what the
 * comparison engine reported.
 */
package org.flywaydb.develop.generate.actions;

import java.util.Collection;

import org.flywaydb.comparison.core.models.CompareWarning;
import org.flywaydb.develop.generate.config.MigrationScriptType;

public record GeneratedMigrationScript (MigrationScriptType type, String location, String scriptConfigPath,
                                        Collection<String> includedDependencies, Collection<CompareWarning> warnings) {
};
