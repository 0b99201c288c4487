/*
 * Declares one overload per source kind, and each ComparisonSource picks its own overload by
 * passing itself.
 */
package org.flywaydb.comparison.core.models.sources;

public interface ComparisonSourceVisitor<T> {
    T visit(EmptyComparisonSource emptySource);

    T visit(DatabaseComparisonSource databaseSource);

    T visit(SchemaModelComparisonSource schemaModelSource);

    T visit(SnapshotComparisonSource snapshotSource);

}
