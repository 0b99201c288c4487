/*
 * Builds a deployment script from a previously saved comparison artifact rather than from live
 * databases. handlesSource claims the blank-source case under a Premium licence.
 * generateDeploymentScript resolves the artifact path and picks the comparison performer that
 * understands that artifact. It reads the artifact's differences, keeps only the ids listed in the
 * configured change set, and asks the performer to write a source-to-target script. When no
 * selected change remains, it returns a no-op result without resolving or validating the output
 * path.
 */
package org.flywaydb.prepare.strategies;

import static org.flywaydb.prepare.strategies.PrepareStrategyResult.createResultWithScript;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.CustomLog;

import org.flywaydb.comparison.core.ComparisonPerformerRegister;
import org.flywaydb.comparison.core.GenerateRequest;
import org.flywaydb.comparison.core.ReadDiffRequest;
import org.flywaydb.comparison.core.models.ComparisonDirection;
import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.configuration.extensions.PrepareScriptFilenameConfigurationExtension;
import org.flywaydb.core.internal.util.StringUtils;
import org.flywaydb.develop.configuration.ConfigParameterPathResolver;
import org.flywaydb.develop.diff.DiffConfigurationExtension;
import org.flywaydb.prepare.configuration.PrepareConfigurationExtension;
import org.flywaydb.prepare.telemetry.PrepareTelemetryModel;

@CustomLog
@AllArgsConstructor
public class PrepareFromArtifactStrategy implements PrepareStrategy {

    /**
     * Resolves the artifact path and the output script path; only generateDeploymentScript uses
     * it.
     */
    private final ConfigParameterPathResolver configPathResolver;

    @Override
    public boolean handlesSource(String source, Configuration config) {
        // Only a source with no text, for example null or "", selects this strategy, and only with
        // at least a Premium licence.
        var handlesSource = !StringUtils.hasText(source) && LicenseGuard.isLicensed(config, Tier.PREMIUM);

        // A Premium but non-Enterprise licence still returns true here; this check only logs an
        // error and does not change the result.
        if (handlesSource && !LicenseGuard.isLicensed(config, List.of(Tier.ENTERPRISE))) {
            LOG.error(System.lineSeparator()
                        + "Preparing deployment scripts from artifacts is only available in Flyway Enterprise and you are currently on a\n"
                        + "Teams License. As such using prepare from an artifact with your current license is a breach\n"
                        + "of the Redgate EULA (https://www.red-gate.com/eula). Please upgrade to use this feature.\n");
        }

        return handlesSource;
    }

    @Override
    public PrepareStrategyResult generateDeploymentScript(Configuration config,
                                                          PrepareTelemetryModel telemetryModel,
                                                          ProgressLogger progress) {
        telemetryModel.setSourceType("artifact");

        var prepareConfig = config.getPluginRegister().getPlugin(PrepareConfigurationExtension.class);
        var diffConfig = config.getPluginRegister().getPlugin(DiffConfigurationExtension.class);
        var prepareScriptConfig = config.getPluginRegister().getPlugin(PrepareScriptFilenameConfigurationExtension.class);

        // Both the prepare-specific and the diff artifact filenames are passed, and the resolver
        // decides which one takes precedence.
        var artifactPath = configPathResolver.getArtifactPath(config, prepareConfig.getArtifactFilename(),
                diffConfig.getArtifactFilename());
        LOG.info(String.format("Generating deployment script from artifact with path %s", artifactPath));
        var comparisonPerformer = ComparisonPerformerRegister.getComparisonPerformerByArtifactOrThrow(config, artifactPath);

        progress.pushSteps(5);
        progress.log("Reading comparison artifact");
        var diff = comparisonPerformer.readDiff(config, new ReadDiffRequest(artifactPath, false), progress.subTask("readDiff"));

        progress.log("Selecting changes");
        // Differences whose ids are not in the configured change set are dropped. For example,
        // differences a, b, c with a change set of {b, d} keep only [b], so an empty change set
        // yields no changes and a no-op result.
        var changes = diff.differences().stream()
                .map(Difference::id)
                .filter(prepareConfig.getChangeSet()::contains)
                .toList();
        telemetryModel.setChangesCount(changes.size());

        progress.log("Generating deployment script");
        if (changes.isEmpty()) {
            progress.log("Skipping deployment script generation as no differences detected");
            return PrepareStrategyResult.createResultWithNoOp();
        }

        // The output path is validated against the force flag only after confirming there is
        // something to write.
        var outputPath = configPathResolver.getAbsoluteFilePathAndValidate(config.getWorkingDirectory(),
                prepareScriptConfig.getScriptFilename(), prepareConfig.isForce());
        var request = new GenerateRequest(artifactPath, ComparisonDirection.SOURCE_TO_TARGET, changes, outputPath);
        return createResultWithScript(comparisonPerformer.generateDeploymentScript(
                config, request, progress.subTask("generateDeploymentScript")));
    }
}
