/*
 * Turns each kind of core comparison source into its engine-side model through the visitor
 * pattern, with one visit method per kind. Schemas are copied through as given, so a null or empty
 * list survives here and is coalesced later by callers through orSchemas.
 */
package org.flywaydb.comparison.engines.requests;

import java.util.Map;

import org.flywaydb.comparison.core.models.sources.ComparisonSourceVisitor;
import org.flywaydb.comparison.core.models.sources.DatabaseComparisonSource;
import org.flywaydb.comparison.core.models.sources.EmptyComparisonSource;
import org.flywaydb.comparison.core.models.sources.SchemaModelComparisonSource;
import org.flywaydb.comparison.core.models.sources.SnapshotComparisonSource;
import org.flywaydb.comparison.engines.models.sources.ComparisonSourceModel;
import org.flywaydb.comparison.engines.models.sources.DatabaseSource;
import org.flywaydb.comparison.engines.models.sources.EmptySource;
import org.flywaydb.comparison.engines.models.sources.ScriptsFolderSource;
import org.flywaydb.comparison.engines.models.sources.SnapshotSource;

class ComparisonSourceConverter implements ComparisonSourceVisitor<ComparisonSourceModel> {
    @Override
    public EmptySource visit(EmptyComparisonSource emptyComparisonSource) {
        return new EmptySource(emptyComparisonSource.schemas());
    }

    @Override
    public DatabaseSource visit(DatabaseComparisonSource databaseComparisonSource) {
        // A missing JDBC property map becomes an empty immutable map, so the database model never
        // carries null properties.
        Map<String, String> jdbcProperties = databaseComparisonSource.environment().getJdbcProperties();
        // URL, user, password and schemas all come from the source's environment.
        return new DatabaseSource(
            databaseComparisonSource.environment().getUrl(),
            databaseComparisonSource.environment().getUser(),
            databaseComparisonSource.environment().getPassword(),
            databaseComparisonSource.environment().getSchemas(),
            jdbcProperties != null ? jdbcProperties : Map.of());
    }

    @Override
    public ScriptsFolderSource visit(SchemaModelComparisonSource schemaModelComparisonSource) {
        // A schema-model source becomes a scripts-folder model, with its path sent as a string.
        return new ScriptsFolderSource(schemaModelComparisonSource.path().toString(), schemaModelComparisonSource.schemas());
    }

    @Override
    public SnapshotSource visit(SnapshotComparisonSource snapshotComparisonSource) {
        // A snapshot source keeps its schemas unchanged and sends its path as a string.
        return new SnapshotSource(snapshotComparisonSource.path().toString(), snapshotComparisonSource.schemas());
    }
}
