/*
 * Decides, for each kind of comparison source, whether the Oracle engine can use it. Empty sources
 * always qualify. Database sources qualify through the registered database type for their URL.
 * Schema-model folders qualify unless they contain another engine's marker file. Snapshots qualify
 * when their JSON names the oracle engine.
 */
package org.flywaydb.comparison.engines;

import java.nio.file.Files;
import java.util.List;

import org.flywaydb.comparison.core.models.sources.ComparisonSourceVisitor;
import org.flywaydb.comparison.core.models.sources.DatabaseComparisonSource;
import org.flywaydb.comparison.core.models.sources.EmptyComparisonSource;
import org.flywaydb.comparison.core.models.sources.SchemaModelComparisonSource;
import org.flywaydb.comparison.core.models.sources.SnapshotComparisonSource;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.internal.database.DatabaseType;
import org.flywaydb.core.internal.database.DatabaseTypeRegister;
import org.flywaydb.core.internal.util.JsonUtils;
import org.flywaydb.database.oracle.OracleDatabaseType;

class OracleHandlesComparisonSourceVisitor implements ComparisonSourceVisitor<Boolean> {

    /**
     * Marker files whose presence in a schema-model folder means the model belongs to another
     * engine.
     */
    private static final String SQLSERVER_SCHEMA_MODEL_FILE_NAME = "RedGateDatabaseInfo.xml";
    private static final String RGCOMPARE_SCHEMA_MODEL_FILE_NAME = "model.json";

    @Override
    public Boolean visit(EmptyComparisonSource emptyComparisonSource) {
        return true;
    }

    @Override
    public Boolean visit(DatabaseComparisonSource databaseComparisonSource) {
        // Without a URL the database type cannot be detected, so the source is rejected.
        if (databaseComparisonSource.environment().getUrl() == null) {
            return false;
        }
        // Uses a fresh default configuration just for type lookup; the source matches if any type
        // registered for the URL is Oracle.
        List<DatabaseType> types = DatabaseTypeRegister.getDatabaseTypesForUrl(databaseComparisonSource.environment().getUrl(), new ClassicConfiguration());
        return types.stream().anyMatch(t -> t instanceof OracleDatabaseType);
    }

    @Override
    public Boolean visit(SchemaModelComparisonSource schemaModelComparisonSource) {
        // A folder that does not exist yet is accepted. An existing folder is accepted only when
        // neither marker file is in it.
        return !Files.exists(schemaModelComparisonSource.path()) || (!Files.exists(schemaModelComparisonSource.path().resolve(SQLSERVER_SCHEMA_MODEL_FILE_NAME)) && !Files.exists(schemaModelComparisonSource.path().resolve(RGCOMPARE_SCHEMA_MODEL_FILE_NAME)));
    }

    @Override
    public Boolean visit(SnapshotComparisonSource snapshotComparisonSource) {
        try {
            // Compared case-insensitively, so "Oracle" matches; a missing field gives null and
            // does not match.
            String modelType = JsonUtils.getFromJson(Files.readString(snapshotComparisonSource.path()), "database-engine");
            return "oracle".equalsIgnoreCase(modelType);
        } catch (Exception e) {
            return false;
        }
    }
}
