/*
 * Provisions an environment by running terraform apply, and only for Enterprise-tier licenses.
 * preProvision and preReprovision both check the license, log progress and open a telemetry event,
 * then delegate to terraformApply. terraformApply reads this provisioner's configuration section,
 * resolves the directory, targets and variables through the context, and hands them to the
 * TerraformProcess. A reprovision differs only in passing the resolved targets as resources to
 * replace and in flagging the telemetry event.
 */
package org.flywaydb.provisioner.terraform;

import java.nio.file.Path;
import java.util.List;

import lombok.CustomLog;
import lombok.Getter;
import lombok.Setter;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.configuration.ConfigUtils;
import org.flywaydb.core.internal.configuration.resolvers.EnvironmentProvisioner;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerConfiguration;
import org.flywaydb.core.internal.util.ExternalProcessRunner;

@CustomLog
public class TerraformEnvironmentProvisioner implements EnvironmentProvisioner {

    /**
     * Defaults to running the real terraform command through an ExternalProcessRunner; the setter
     * lets another TerraformProcess be substituted.
     */
    @Getter @Setter
    private TerraformProcess terraformProcess = new TerraformProcessImpl(new ExternalProcessRunner());

    @Override
    public String getName() {
        // This name is also the key terraformApply uses to look up this provisioner's
        // configuration.
        return "terraform";
    }

    @Override
    public boolean isLicensed(Configuration configuration) {
        return LicenseGuard.isLicensed(configuration, List.of(Tier.ENTERPRISE));
    }

    @Override
    public Class<?> getConfigClass() {
        return TerraformEnvironmentProvisionerConfigurationExtension.class;
    }

    @Override
    public void preProvision(PropertyResolverContext context, ProgressLogger progress) {
        // If the guard throws, no telemetry event is created, because the model is only
        // constructed afterwards.
        LicenseGuard.guard(context.getConfiguration(), List.of(Tier.ENTERPRISE), "Terraform Provisioner");
        progress.log("Running terraform apply to provision `" + context.getEnvironmentName() + "` environment");
        // The model is closed however the block exits, and success is set only after apply returns
        // normally, so any exception leaves it false.
        try (var telemetryModel = new TerraformProvisionerEventTelemetryModel(context.getTelemetryManager())) {
            ProvisionerConfiguration.requireDryRunUnsetForProvision(context);
            terraformApply(context, false, progress);
            telemetryModel.setSuccess(true);
        }
    }

    @Override
    public void preReprovision(PropertyResolverContext context, ProgressLogger progress) {
        LicenseGuard.guard(context.getConfiguration(), List.of(Tier.ENTERPRISE), "Terraform Provisioner");
        progress.log("Running terraform apply to reprovision `" + context.getEnvironmentName() + "` environment");
        try (var telemetryModel = new TerraformProvisionerEventTelemetryModel(context.getTelemetryManager())) {
            // Set before the dry-run check, so a reprovision that fails that check is still
            // reported as a reprovision.
            telemetryModel.setReprovision(true);
            ProvisionerConfiguration.requireDryRunUnsetForReprovision(context);
            terraformApply(context, true, progress);
            telemetryModel.setSuccess(true);
        }
    }

    private void terraformApply(PropertyResolverContext context, boolean reprovision, ProgressLogger progress) {
        var config = (TerraformEnvironmentProvisionerConfigurationExtension) context.getResolverConfigurationOrThrow(getName());
        var configDir = getTerraformConfigDir(context, progress, config);

        // A plain provision passes null, so no -replace arguments are built; on reprovision each
        // resolved target becomes one -replace argument.
        var replace = reprovision ? context.resolveValues(config.targets(), progress) : null;
        var variables = context.resolveValues(config.variables(), progress);

        // FlywayExceptions, such as the non-zero exit error from TerraformProcessImpl, are
        // rethrown unchanged; any other exception is wrapped with its message and the
        // environment-provision error code.
        try {
            terraformProcess.apply(configDir, replace, variables, progress);
        } catch (FlywayException e) {
            throw e;
        } catch (Exception e) {
            throw new FlywayException("Terraform provisioner: calling terraform apply failed - " + e.getMessage(), e, CoreErrorCode.ENVIRONMENT_PROVISION);
        }
    }

    private static Path getTerraformConfigDir(PropertyResolverContext context,
                                              ProgressLogger progress,
                                              TerraformEnvironmentProvisionerConfigurationExtension config) {
        var configDir = context.resolveValueOrThrow(config.configurationDirectory(), progress, "configurationDirectory");
        // The resolved directory is adjusted by ConfigUtils against the configuration and made
        // absolute before it reaches the process runner.
        return Path.of(ConfigUtils.getFilenameWithWorkingDirectory(configDir, context.getConfiguration()))
                .toAbsolutePath();
    }
}
