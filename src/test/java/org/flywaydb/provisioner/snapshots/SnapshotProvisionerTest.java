/*
 * Covers two paths of the snapshot provisioner: applying a snapshot to an environment and
 * validating its resolver settings. The first test writes a one-table SQL Server schema model and
 * turns it into a snapshot file with the SQL Server comparison engine. It then opens a
 * SnapshotApplyOperation on that file and runs the diff, which fails when it connects to the
 * server. The second test gives one of the two required settings and checks that validate names
 * the other one.
 */
package org.flywaydb.provisioner.snapshots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.flywaydb.comparison.core.CompareErrorCode;
import org.flywaydb.comparison.core.GenerateSnapshotRequest;
import org.flywaydb.comparison.core.models.sources.SchemaModelComparisonSource;
import org.flywaydb.comparison.engines.SqlServerComparisonPerformer;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContextImpl;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerMode;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SnapshotProvisionerTest {
    @TempDir
    Path dir;

    /** A SQL Server snapshot diffed against a SQL Server environment reaches the engine, which can reach no server here. */
    @Test
    void snapshotIsComparedWithTheEnvironmentByTheEngine() throws Exception {
        // A model directory whose Tables folder holds one CREATE TABLE script is the comparison
        // source.
        Files.writeString(Files.createDirectories(dir.resolve("model/Tables")).resolve("dbo.app.sql"), "CREATE TABLE [dbo].[app] ([id] INT);\n");
        Path snapshot = dir.resolve("app.snp");
        ClassicConfiguration configuration = TestDatabases.configure("environments.i9.url=jdbc:sqlserver://localhost:1433;databaseName=i9_snap",
                "environments.i9.schemas=dbo", "environments.i9.provisioner=snapshot");
        // Generating from the model needs no server, so this call succeeds and writes the snapshot
        // file.
        new SqlServerComparisonPerformer().generateSnapshot(configuration, new GenerateSnapshotRequest(
                new SchemaModelComparisonSource(dir.resolve("model"), List.of("dbo")), snapshot), configuration.createProgress("snapshot"));
        var context = new PropertyResolverContextImpl(configuration, "i9", configuration.getModernConfig().getEnvironments().get("i9"));
        var environment = configuration.getResolvedEnvironment("i9", ProvisionerMode.Skip, null);

        FlywayException e = assertThrows(FlywayException.class, () -> {
            // try-with-resources closes the operation even though runDiff throws.
            try (SnapshotApplyOperation operation = new SnapshotApplyOperationFactory().createWithConfigCopy(context, environment, snapshot)) {
                operation.runDiff(configuration.createProgress("snapshot"));
            }
        });

        assertEquals(CoreErrorCode.ENVIRONMENT_PROVISION, e.getErrorCode());
        // The engine's connection error is kept as the cause, inside the provisioner's provision
        // error.
        assertEquals(CompareErrorCode.COMPARISON_DATABASE_CONNECTION_FAILED, ((FlywayException) e.getCause()).getErrorCode());
    }

    /** The settings check the provisioner runs on environments.<env>.resolvers.snapshot before any comparison. */
    @ParameterizedTest
    @CsvSource({"snapshotVersion=1, filename", "filename=app.snp, snapshotVersion"})
    void missingSettingIsAConfigurationError(String givenSetting, String missingSetting) {
        ClassicConfiguration configuration = TestDatabases.configure("environments.i9.url=" + TestDatabases.POSTGRES,
                "environments.i9.provisioner=snapshot", "environments.i9.resolvers.snapshot." + givenSetting);
        var context = new PropertyResolverContextImpl(configuration, "i9", configuration.getModernConfig().getEnvironments().get("i9"));
        // Cast to the snapshot extension to reach its validate method.
        var settings = (SnapshotEnvironmentProvisionerConfigurationExtension) context.getResolverConfigurationOrThrow("snapshot");

        FlywayException e = assertThrows(FlywayException.class, () -> settings.validate("i9"));

        assertEquals(CoreErrorCode.CONFIGURATION, e.getErrorCode());
        // The message names the full property path under the environment.
        assertEquals("environments.i9.resolvers.snapshot." + missingSetting + " is required", e.getMessage());
    }
}
