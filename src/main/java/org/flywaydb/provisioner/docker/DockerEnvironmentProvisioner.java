/*
 * Runs `docker compose up` to provision or reprovision a named environment. Both entry points
 * follow the same steps: check the enterprise licence, log progress, open a telemetry model,
 * reject a set dry run, record the docker client and server versions, then run compose. The
 * compose file, services and wait timeout come from this provisioner's resolver configuration. Any
 * failure from the `DockerProcess` is rethrown as a `FlywayException` with
 * `ENVIRONMENT_PROVISION`. The process field can be swapped through its setter; by default it runs
 * external docker commands.
 */
package org.flywaydb.provisioner.docker;

import java.nio.file.Path;
import java.util.List;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.configuration.ConfigUtils;
import org.flywaydb.core.internal.configuration.resolvers.EnvironmentProvisioner;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerConfiguration;
import org.flywaydb.core.internal.util.ExternalProcessRunner;
import org.flywaydb.core.internal.util.TimeSpecifierUtils;

public class DockerEnvironmentProvisioner implements EnvironmentProvisioner {
    private static final Log LOG = LogFactory.getLog(DockerEnvironmentProvisioner.class);

    /**
     * Not final so that `setDockerProcess` can replace the default process runner after
     * construction.
     */
    private DockerProcess dockerProcess;

    public DockerEnvironmentProvisioner() {
        this.dockerProcess = new DockerProcessImpl(new ExternalProcessRunner());
    }

    @Override
    public String getName() {
        return "docker";
    }

    @Override
    public boolean isLicensed(Configuration configuration) {
        return LicenseGuard.isLicensed(configuration, List.of(Tier.ENTERPRISE));
    }

    @Override
    public Class<?> getConfigClass() {
        return DockerEnvironmentProvisionerConfigurationExtension.class;
    }

    @Override
    public void preProvision(
            final PropertyResolverContext context,
            final ProgressLogger progress) {
        // The licence check runs before any progress logging, telemetry or docker call.
        LicenseGuard.guard(context.getConfiguration(), List.of(Tier.ENTERPRISE), "Docker Provisioner");

        progress.log("Running docker compose to provision `" + context.getEnvironmentName() + "` environment");
        // Try-with-resources closes the telemetry model whether the steps below finish or throw.
        try (final var telemetryModel = new DockerProvisionerEventTelemetryModel(context.getTelemetryManager())) {
            telemetryModel.setReprovision(false);
            // This runs inside the try, so the telemetry model is still closed if the dry-run
            // check throws.
            ProvisionerConfiguration.requireDryRunUnsetForProvision(context);
            // Versions are read before compose runs, so a failing `docker version` aborts before
            // any containers are started.
            populateDockerVersion(telemetryModel);
            dockerComposeUp(context, false, progress);
        }
    }

    @Override
    public void preReprovision(
            final PropertyResolverContext context,
            final ProgressLogger progress) {
        LicenseGuard.guard(context.getConfiguration(), List.of(Tier.ENTERPRISE), "Docker Provisioner");

        progress.log("Running docker compose to reprovision `" + context.getEnvironmentName() + "` environment");
        try (final var telemetryModel = new DockerProvisionerEventTelemetryModel(context.getTelemetryManager())) {
            telemetryModel.setReprovision(true);
            ProvisionerConfiguration.requireDryRunUnsetForReprovision(context);
            populateDockerVersion(telemetryModel);
            dockerComposeUp(context, true, progress);
        }
    }

    /**
     * Wraps every exception, including the `FlywayException` thrown for a non-zero exit code, in
     * one provisioning error that keeps the cause.
     */
    private void populateDockerVersion(DockerProvisionerEventTelemetryModel telemetryModel) {
        try {
            final var version = dockerProcess.version();
            telemetryModel.setClientVersion(version.clientVersion());
            telemetryModel.setServerVersion(version.serverVersion());
        } catch (final Exception e) {
            throw new FlywayException(
                    "Docker provisioner: Calling docker version failed",
                    e,
                    CoreErrorCode.ENVIRONMENT_PROVISION);
        }
    }

    private void dockerComposeUp(
            PropertyResolverContext context,
            boolean reprovision,
            ProgressLogger progress) {
        // The configuration registered under "docker" is cast to this provisioner's config record,
        // the type that `getConfigClass` declares.
        var config = (DockerEnvironmentProvisionerConfigurationExtension) context.getResolverConfigurationOrThrow(getName());
        String composeFile = context.resolveValueOrThrow(config.composeFile(), progress, "composeFile");
        // Resolves a relative compose path against the configured working directory and makes it
        // absolute, so docker gets the same file whatever the process's current directory is.
        var composeFilePath = Path.of(ConfigUtils.getFilenameWithWorkingDirectory(composeFile, context.getConfiguration())).toAbsolutePath().toString();
        var services = context.resolveValues(config.services(), progress);
        // The parsed seconds value goes to `composeUp`, which adds `--wait` only when it is
        // non-null and positive.
        var waitTimeout = TimeSpecifierUtils.tryParseToSeconds(context.resolveValue(config.waitTimeout(), progress));
        try {
            // Compose output is reported under a "docker-compose" progress subtask.
            dockerProcess.composeUp(composeFilePath, reprovision, services, waitTimeout, progress.subTask("docker-compose"));
        } catch (final Exception e) {
            throw new FlywayException(
                    "Docker provisioner: Calling docker compose up failed",
                    e,
                    CoreErrorCode.ENVIRONMENT_PROVISION);
        }
    }

    public DockerProcess getDockerProcess() {
        return dockerProcess;
    }

    public void setDockerProcess(DockerProcess dockerProcess) {
        this.dockerProcess = dockerProcess;
    }
}
