/*
 * Restores an Oracle environment from a Data Pump dump file. handlesEnvironment claims a URL when
 * any database type registered for it lists an oracle engine. restoreBackup resolves the settings
 * and reprovisions the environment. It then lists the users that exist afterwards and runs impdp
 * with those users excluded. Finally it runs the recompile script and logs any warnings it
 * returns. The no-argument constructor wires the real collaborators, while the generated
 * all-arguments constructor accepts any others.
 */
package org.flywaydb.provisioner.backup.oracle;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.CustomLog;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.database.DatabaseType;
import org.flywaydb.core.internal.database.DatabaseTypeRegister;
import org.flywaydb.core.internal.util.ExternalProcessRunner;
import org.flywaydb.provisioner.backup.DatabaseBackupRestorer;
import org.flywaydb.provisioner.backup.config.BackupProvisionerConfigurationExtension;
import org.flywaydb.provisioner.backup.config.oracle.OracleBackupRestorerSettings;
import org.flywaydb.provisioner.clean.CleanEnvironmentPerformer;

@CustomLog
@AllArgsConstructor
public class OracleBackupRestorer implements DatabaseBackupRestorer {
    private final OracleDataPumpProcessRunner dataPump;
    private final RecompileScriptExecutor recompileScriptExecutor;
    private final ExistingUsersScriptExecutor existingUsersScriptExecutor;
    private final CleanEnvironmentPerformer cleanPerformer;

    public OracleBackupRestorer() {
        this.dataPump = new OracleDataPumpProcessRunner(new ExternalProcessRunner());
        this.recompileScriptExecutor = new RecompileScriptExecutor();
        this.existingUsersScriptExecutor = new ExistingUsersScriptExecutor();
        this.cleanPerformer = new CleanEnvironmentPerformer();
    }

    @Override
    public boolean handlesEnvironment(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment) {
        // Matches engine names case-insensitively across every registered type, so a URL with no
        // registered types returns false.
        return DatabaseTypeRegister.getDatabaseTypesForUrl(resolvedEnvironment.getUrl(), context.getConfiguration())
            .stream()
            .map(DatabaseType::getSupportedEngines)
            .flatMap(Collection::stream)
            .anyMatch(engine -> "oracle".equalsIgnoreCase(engine));
    }

    @Override
    public void restoreBackup(
        PropertyResolverContext context,
        ResolvedEnvironment resolvedEnvironment,
        BackupProvisionerConfigurationExtension backupConfig,
        ProgressLogger progress
    ) {
        // Settings are resolved once, then read both for the log lines and for the import request.
        OracleBackupRestorerSettings backupRestorerSettings = backupConfig.createOracleBackupRestorerSettings(context, progress);
        progress.log("Restoring backup from path: " + backupRestorerSettings.backupFilePath());
        LOG.debug(String.format(
            "Restoring backup with content %s and schemaMapping { %s } from file %s",
            backupRestorerSettings.oracle().getImportContent().toString(),
            backupRestorerSettings.oracle().getSchemaMapping().entrySet().stream()
                .map(e -> e.getKey() + " -> " + e.getValue())
                .collect(Collectors.joining(", ")),
            backupRestorerSettings.backupFilePath()
        ));

        // Reprovisioning must come first, so that the user list reflects the clean environment
        // that the dump is imported into.
        cleanPerformer.reprovision(context, resolvedEnvironment);
        List<String> existingUsers = existingUsersScriptExecutor.getUsers(context, resolvedEnvironment);
        // Arguments follow the order of ImportRequest's components; the backup file path becomes
        // the dump file path.
        ImportRequest importRequest = new ImportRequest(
            backupRestorerSettings.oracle().getImportContent(),
            backupRestorerSettings.oracle().getConnectionIdentifier(),
            backupRestorerSettings.backupFilePath(),
            backupRestorerSettings.oracle().getParFilePath(),
            backupRestorerSettings.oracle().getSchemaMapping(),
            backupRestorerSettings.oracle().isIgnoreErrors(),
            existingUsers
        );
        // Throws when impdp fails and ignoreErrors is false, in which case recompilation never
        // runs.
        dataPump.importDumpFile(importRequest);

        // Recompilation runs only after the import; an empty list logs nothing.
        List<String> warnings = recompileScriptExecutor.execute(context, resolvedEnvironment);
        if (!warnings.isEmpty()) {
            LOG.warn(warnings.size() + " warnings detected when recompiling invalid objects");
            warnings.forEach(warning -> LOG.warn("Compile warning: " + warning));
        }
    }
}
