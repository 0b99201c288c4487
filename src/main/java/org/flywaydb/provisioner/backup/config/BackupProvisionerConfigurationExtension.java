/*
 * Holds the backup provisioner settings (file path, version and per-database sections) and turns
 * them into validated, resolved settings for SQL Server or Oracle restorers. Each create method
 * checks that the file path is set, validates its own database section, then resolves path and
 * version through the context and rejects a blank path. The Oracle variant also resolves the
 * connection identifier into a copy built with toBuilder, so this object's oracle field keeps its
 * unresolved value.
 */
package org.flywaydb.provisioner.backup.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.With;
import lombok.experimental.Accessors;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.extensibility.ConfigurationExtension;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.util.StringUtils;
import org.flywaydb.provisioner.backup.config.oracle.OracleBackupRestorerSettings;
import org.flywaydb.provisioner.backup.config.oracle.OracleConfig;
import org.flywaydb.provisioner.backup.config.sqlserver.SqlServerBackupRestorerSettings;
import org.flywaydb.provisioner.backup.config.sqlserver.SqlServerConfig;

@Data
@With
@Accessors(fluent = false, chain = false, makeFinal = false)
@AllArgsConstructor
@NoArgsConstructor
public class BackupProvisionerConfigurationExtension implements ConfigurationExtension {

    /**
     * Optional at this level; it may be null or a placeholder, and BackupProvisioner rejects it
     * only when a baseline actually needs it.
     */
    private String backupVersion;
    private String backupFilePath;
    /**
     * Both sections default to new instances, so the validate calls have an object even when no
     * section was configured.
     */
    private SqlServerConfig sqlserver = new SqlServerConfig();
    private OracleConfig oracle = new OracleConfig();

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        return null;
    }

    public SqlServerBackupRestorerSettings createSqlServerBackupRestorerSettings(PropertyResolverContext context, ProgressLogger progress) {
        validateSharedConfig();
        // Validation runs before any value is resolved, so a bad configuration fails without
        // resolving placeholders.
        sqlserver.validate();

        ResolvedSharedBackupSettings sharedSettings = createSharedSettings(context, progress);
        // The SQL Server section is passed as configured; unlike Oracle, none of its fields are
        // resolved here.
        return new SqlServerBackupRestorerSettings(
                sharedSettings.resolvedBackupFilePath,
                sharedSettings.resolvedBackupVersion,
                sqlserver);
    }

    public OracleBackupRestorerSettings createOracleBackupRestorerSettings(PropertyResolverContext context, ProgressLogger progress) {
        validateSharedConfig();
        oracle.validate();

        ResolvedSharedBackupSettings sharedSettings = createSharedSettings(context, progress);

        var oracleConfigBuilder = oracle.toBuilder();
        // Resolved separately from the shared settings; a blank result fails, just as the file
        // path does.
        String connectionIdentifier = context.resolveValue(oracle.getConnectionIdentifier(), progress);
        if (!StringUtils.hasText(connectionIdentifier)) {
            throw new FlywayException("Resolved value for connectionIdentifier is empty", CoreErrorCode.CONFIGURATION);
        }

        oracleConfigBuilder.connectionIdentifier(connectionIdentifier);
        return new OracleBackupRestorerSettings(
                sharedSettings.resolvedBackupFilePath,
                sharedSettings.resolvedBackupVersion,
                oracleConfigBuilder.build());
    }

    private void validateSharedConfig() {
        // Only null is caught here; an empty or whitespace path is caught after resolution in
        // createSharedSettings.
        if (backupFilePath == null) {
            throw new FlywayException("backupFilePath is required", CoreErrorCode.CONFIGURATION);
        }
    }

    private ResolvedSharedBackupSettings createSharedSettings(PropertyResolverContext context, ProgressLogger progress) {
        String resolvedBackupFilePath = context.resolveValue(backupFilePath, progress);
        // The version is resolved but not checked, so a null or blank version passes through to
        // the settings objects.
        String resolvedBackupVersion = context.resolveValue(backupVersion, progress);
        if (!StringUtils.hasText(resolvedBackupFilePath)) {
            throw new FlywayException("Resolved value for backupFilePath is empty", CoreErrorCode.CONFIGURATION);
        }

        return new ResolvedSharedBackupSettings(resolvedBackupFilePath, resolvedBackupVersion);
    }

    /**
     * Pairs the resolved path and version so that both create methods share one resolution step.
     */
    private record ResolvedSharedBackupSettings(String resolvedBackupFilePath, String resolvedBackupVersion) {
    }
}
