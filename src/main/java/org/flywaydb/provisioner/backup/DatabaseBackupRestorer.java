/*
 * Plugin contract for backup restoration: BackupServiceLocator keeps the restorers whose
 * handlesEnvironment returns true, and BackupProvisioner calls restoreBackup on the first of them
 * after sorting.
 */
package org.flywaydb.provisioner.backup;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.extensibility.Plugin;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.provisioner.backup.config.BackupProvisionerConfigurationExtension;

public interface DatabaseBackupRestorer extends Plugin {

    boolean handlesEnvironment(PropertyResolverContext context,
                               ResolvedEnvironment resolvedEnvironment);

    /**
     * Receives the provisioner configuration unresolved; the create methods on that configuration
     * validate it and resolve its values.
     */
    void restoreBackup(PropertyResolverContext context,
                       ResolvedEnvironment resolvedEnvironment,
                       BackupProvisionerConfigurationExtension provisionerConfig,
                       ProgressLogger progress);
}
