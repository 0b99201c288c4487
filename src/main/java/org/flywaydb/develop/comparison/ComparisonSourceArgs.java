/*
 * Supplies the extra arguments a factory may need: build-database arguments and schemas for
 * snapshot sources.
 */
package org.flywaydb.develop.comparison;

import java.util.Collection;

import org.flywaydb.develop.builddatabase.BuildDatabaseArgs;

public interface ComparisonSourceArgs {

    BuildDatabaseArgs getBuildEnvironmentArgs();

    Collection<String> getSnapshotSchemas();
}
