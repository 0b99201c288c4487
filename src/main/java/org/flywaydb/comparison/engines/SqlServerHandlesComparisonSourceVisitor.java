/*
 * Answers whether a comparison source can be handled by the SQL Server engine, with one visit
 * overload per source kind. Empty sources are always accepted. Database sources are accepted when
 * their URL resolves to a SQL Server database type. Schema-model folders are accepted unless they
 * hold a marker file of another format, and snapshot files are accepted when their JSON names the
 * sqlserver engine.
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
import org.flywaydb.database.sqlserver.SQLServerDatabaseType;

class SqlServerHandlesComparisonSourceVisitor implements ComparisonSourceVisitor<Boolean> {
    /**
     * Marker file names whose presence in a schema-model folder makes this visitor reject the
     * folder.
     */
    private static final String ORACLE_SCHEMA_MODEL_FILE_NAME = "DatabaseInformation.xml";
    private static final String RGCOMPARE_SCHEMA_MODEL_FILE_NAME = "model.json";

    @Override
    public Boolean visit(EmptyComparisonSource emptyComparisonSource) {
        return true;
    }

    @Override
    public Boolean visit(DatabaseComparisonSource databaseComparisonSource) {
        // With no URL there is nothing to match, so the source is rejected before the register is
        // consulted.
        if (databaseComparisonSource.environment().getUrl() == null) {
            return false;
        }

        // A fresh default configuration is passed, so only the URL decides which types match.
        List<DatabaseType> types = DatabaseTypeRegister.getDatabaseTypesForUrl(
                databaseComparisonSource.environment().getUrl(),
                new ClassicConfiguration());

        return types.stream().anyMatch(t -> t instanceof SQLServerDatabaseType);
    }

    @Override
    public Boolean visit(SchemaModelComparisonSource schemaModelComparisonSource) {
        // A missing folder is accepted, and so is an existing folder with neither marker, e.g. an
        // empty one; a folder containing either marker gives false.
        return !Files.exists(schemaModelComparisonSource.path()) || !(Files.exists(schemaModelComparisonSource.path().resolve(ORACLE_SCHEMA_MODEL_FILE_NAME)) || Files.exists(schemaModelComparisonSource.path().resolve(RGCOMPARE_SCHEMA_MODEL_FILE_NAME)));
    }

    @Override
    public Boolean visit(SnapshotComparisonSource snapshotComparisonSource) {
        // Any failure, such as an unreadable file or malformed JSON, yields false instead of an
        // error.
        try {
            String modelType = JsonUtils.getFromJson(
                    Files.readString(snapshotComparisonSource.path()),
                    "database-engine");
            // Case is ignored, and a missing value gives false.
            return "sqlserver".equalsIgnoreCase(modelType);
        } catch (Exception e) {
            return false;
        }
    }
}
