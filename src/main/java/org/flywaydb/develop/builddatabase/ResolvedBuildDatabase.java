/*
 * Pairs the environment of a resolved build database with information about how that database was
 * prepared.
 */
package org.flywaydb.develop.builddatabase;

import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.develop.resolution.BuildDatabasePreparationInfo;

public record ResolvedBuildDatabase(
        ResolvedEnvironment environment, BuildDatabasePreparationInfo preparationInfo) {}
