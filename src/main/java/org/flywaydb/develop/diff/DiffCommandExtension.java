/*
 * Adds the diff command. It answers only to the verb "diff" and applies license-tier checks. Then,
 * inside a telemetry span, it resolves the source and target comparison sources, picks a
 * comparison performer for that pair, and asks it to diff into an artifact path. Unless -q is
 * given, it logs a table of the differences. The telemetry model is filled from the configuration
 * first, then from each resolved side's preparation info. The path resolver and the renderer are
 * injected, and the default constructor wires in the real file system.
 */
package org.flywaydb.develop.diff;

import java.nio.file.FileSystems;
import java.util.Collection;
import java.util.List;

import lombok.CustomLog;
import lombok.RequiredArgsConstructor;

import org.flywaydb.comparison.core.ComparisonPerformerRegister;
import org.flywaydb.comparison.core.DiffRequest;
import org.flywaydb.comparison.core.config.RedgateCompareConfigurationExtension;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.TelemetrySpan;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.extensibility.ConfigurationParameter;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.license.FlywayEditionUpgradeRequiredException;
import org.flywaydb.core.internal.util.Pair;
import org.flywaydb.core.internal.util.TelemetryUtils;
import org.flywaydb.develop.comparison.ComparisonSourceUtils;
import org.flywaydb.develop.comparison.ResolvedComparisonSource;
import org.flywaydb.develop.configuration.ConfigParameterPathResolver;

@CustomLog
@RequiredArgsConstructor
public class DiffCommandExtension implements CommandExtension {
    private static final String VERB = "diff";

    /**
     * Decides where the diff artifact goes; diff() passes it only diff.artifactFilename.
     */
    private final ConfigParameterPathResolver configPathResolver;
    private final DiffOutputRenderer outputRenderer;

    /**
     * Uses the default file system, so a relative artifact name resolves against the configured
     * working directory when one is set, and otherwise against the process's current directory.
     */
    public DiffCommandExtension() {
        this(new ConfigParameterPathResolver(FileSystems.getDefault()), new DiffOutputRenderer());
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean handlesCommand(String command) {
        return VERB.equals(command);
    }

    @Override
    public boolean handlesParameter(String parameter) {
        // Returns false for every parameter. The diff settings are described through
        // getConfigurationParameters instead.
        return false;
    }

    @Override
    public String getDescription() {
        return """
                Compares two comparison sources and returns a summary of the differences
                A comparison source can be a database environment, a schema model folder, a snapshot, or empty
                Additionally, diff will generate a difference artifact that can be used with generate, model and diffText commands""";
    }

    @Override
    public List<Pair<String, String>> getUsage() {
        return List.of(Pair.of(VERB, "Compares two comparison sources and returns a summary of the differences"));
    }

    @Override
    public List<ConfigurationParameter> getConfigurationParameters() {
        return DiffConfigurationExtension.getConfigurationParameters();
    }

    @Override
    public String getExample() {
        return "flyway diff -diff.source=schemaModel -diff.target=env:dev -diff.artifactFilename=flyway.diff";
    }

    @Override
    public boolean isLicensed(Configuration configuration) {
        return LicenseGuard.isLicensed(configuration, Tier.PREMIUM);
    }

    @Override
    public OperationResult handle(String command, Configuration config, List<String> flags) throws FlywayException {
        // The diff-namespace plugin carries the bound diff.* settings; it is read once here and
        // passed down to diff().
        var diffConfig = config.getPluginRegister().getPlugin(DiffConfigurationExtension.class);

        // When community edition use is allowed, every license check is skipped. Otherwise the
        // PREMIUM guard runs first. Below ENTERPRISE, static data tables with excluded columns are
        // refused, and any other use only logs an error and then carries on.
        if (!diffConfig.isCommunityEditionAllowed()) {

            LicenseGuard.guard(config, Tier.PREMIUM, "flyway diff");

            if (!LicenseGuard.isLicensed(config, List.of(Tier.ENTERPRISE))) {
                var rgCompareConfig = config.getPluginRegister().getPlugin(RedgateCompareConfigurationExtension.class);

                // allMatch is true for an empty list, so a configuration with no static data
                // tables passes this check.
                if (!rgCompareConfig.getStaticDataTables().stream().allMatch(x -> x.getExcludedColumns().isEmpty())) {
                    throw new FlywayEditionUpgradeRequiredException(LicenseGuard.getTier(config), "Configure static data columns");
                }

                LOG.error(System.lineSeparator() +
                        "Diff for command line is only available in Flyway Enterprise and you are currently on a\n" +
                        "Teams License. As such using diff on the command line with your current license is a breach\n" +
                        "of the Vendor EULA (https://www.vendor.example/eula). Please upgrade to use this feature.\n");
            }
        }

        // The telemetry model exists before diff() runs, so a failure while creating a source can
        // still be recorded on it.
        return TelemetrySpan.trackSpan(
                new DiffTelemetryModel(TelemetryUtils.getTelemetryManager(config)),
                telemetryModel -> diff(config, diffConfig, flags, telemetryModel, config.createProgress("diff"))
        );
    }

    private DiffCommandResult diff(Configuration config, DiffConfigurationExtension diffConfig, Collection<String> flags, DiffTelemetryModel telemetryModel, ProgressLogger progress) {
        telemetryModel.setFromConfig(diffConfig);

        // Three steps, one each for source, target and comparison, which are passed on as named
        // subtasks.
        progress.pushSteps(3);

        var source = createComparisonSource(config, telemetryModel, diffConfig, diffConfig.getSource(), progress.subTask("source"));
        // setPreparationInfo records only build-database info. When both sides are built from
        // migrations, the target's values overwrite the source's.
        telemetryModel.setPreparationInfo(source.preparationInfo());

        var target = createComparisonSource(config, telemetryModel, diffConfig, diffConfig.getTarget(), progress.subTask("target"));
        telemetryModel.setPreparationInfo(target.preparationInfo());

        var comparisonMetadata = diffConfig.getComparisonMetadata();
        var comparisonPerformer = ComparisonPerformerRegister.getComparisonPerformerByPairOrThrow(
                config,
                source.source(),
                target.source()
        );

        // With diff.artifactFilename unset, the path falls back to flyway.artifact.diff in the
        // system temp directory.
        var artifactPath = configPathResolver.getArtifactPath(config, diffConfig.getArtifactFilename());

        var diffRequest = new DiffRequest(
                source.source(),
                target.source(),
                artifactPath,
                comparisonMetadata,
                diffConfig.isIncludeDefinitions(),
                diffConfig.isIncludeFlywayObjects());

        // stream().toList() gives an unmodifiable list, which is both rendered and returned.
        var differences = comparisonPerformer.diff(config, diffRequest, progress.subTask("comparison")).stream().toList();

        // The -q flag suppresses both log lines; the result is still returned.
        if (!flags.contains("-q")) {
            LOG.info("diff artifact generated: " + artifactPath);
            LOG.info(outputRenderer.render(differences));
        }

        return new DiffCommandResult(
                differences,
                source.preparationInfo(),
                target.preparationInfo());
    }

    /**
     * Marks this side as failed on the telemetry model, then rethrows the same exception
     * unchanged.
     */
    private static ResolvedComparisonSource createComparisonSource(Configuration config,
                                                                   DiffTelemetryModel telemetryModel,
                                                                   DiffConfigurationExtension diffConfig,
                                                                   String source, ProgressLogger progress) {
        try {
            return ComparisonSourceUtils.createSource(source, config, diffConfig, progress);
        } catch (Exception e) {
            telemetryModel.setComparisonSourceCreationFailed(source);
            throw e;
        }
    }
}
