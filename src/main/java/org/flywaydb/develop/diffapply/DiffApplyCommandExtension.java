/*
 * Implements the diffApply command: it reads a diff artifact produced earlier, picks the changes
 * to apply, and hands them to a strategy that writes them to a database or a schema model folder.
 * handle checks licensing and opens a telemetry model. apply then resolves the artifact path, the
 * target and the direction, preferring diffApply settings, then diff settings, then the artifact's
 * own metadata. The telemetry model is filled in during apply and closed when handle returns or
 * throws.
 */
package org.flywaydb.develop.diffapply;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.flywaydb.comparison.core.ComparisonPerformer;
import org.flywaydb.comparison.core.ComparisonPerformerRegister;
import org.flywaydb.comparison.core.ReadDiffRequest;
import org.flywaydb.comparison.core.models.ComparisonDirection;
import org.flywaydb.comparison.core.models.ComparisonMetadata;
import org.flywaydb.comparison.core.models.DiffApplySummary;
import org.flywaydb.comparison.core.models.DiffInfo;
import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.extensibility.ConfigurationParameter;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.logging.PreviewFeatureWarning;
import org.flywaydb.core.internal.util.Pair;
import org.flywaydb.develop.comparison.ComparisonSourceUtils;
import org.flywaydb.develop.configuration.ArtifactPathResolver;
import org.flywaydb.develop.diff.DiffConfigurationExtension;
import org.flywaydb.develop.diff.DiffFiltering;

public class DiffApplyCommandExtension implements CommandExtension {

	private static final Log LOG = LogFactory.getLog(DiffApplyCommandExtension.class);

	private static final String VERB = "diffApply";

	private final DiffApplyOutputRenderer outputRenderer = new DiffApplyOutputRenderer();

	private final ArtifactPathResolver artifactPathResolver;

	@Override
	public boolean isEnabled() {
		return true;
	}

    /**
     * Uses the platform default file system; the second constructor lets a different resolver, for
     * example one over another file system, be supplied.
     */
    public DiffApplyCommandExtension() {
        this(new ArtifactPathResolver(FileSystems.getDefault()));
    }

    public DiffApplyCommandExtension(ArtifactPathResolver artifactPathResolver) {
        this.artifactPathResolver = artifactPathResolver;
    }

	@Override
	public boolean inPreview() {
		return true;
	}

	@Override
	public boolean handlesCommand(String command) {
		return VERB.equals(command);
	}

	@Override
	public boolean handlesParameter(String parameter) {
		return false;
	}

    @Override
	public boolean isLicensed(Configuration configuration) {
		return LicenseGuard.isLicensed(configuration, Tier.PREMIUM);
	}

	@Override
	public String getDescription() {
		return "Applies the changes from flyway diff to a target\n"
			   + "The target may be either a database environment or the schema model folder";
	}

	@Override
	public List<Pair<String, String>> getUsage() {
		return List.of(Pair.of(VERB, "Applies the changes from flyway diff to a target"));
	}

	@Override
	public List<ConfigurationParameter> getConfigurationParameters() {
		return DiffApplyConfigurationExtension.getConfigurationParameters();
	}

	@Override
	public String getExample() {
		return "flyway diffApply -diffApply.target=schemaModel -diffApply.artifactFilename=flyway.diff -diffApply.changes=id1,id2,id3";
	}

	@Override
	public OperationResult handle(String command, Configuration configuration, List<String> parameters, FlywayTelemetryManager flywayTelemetryManager) throws FlywayException {
		PreviewFeatureWarning.logPreviewFeature("diff.verbs");

		// The Premium check is done by LicenseGuard.guard; the Enterprise check below only logs an
		// error and does not stop the command.
		LicenseGuard.guard(configuration, Tier.PREMIUM, "flyway diffApply");

		if (!LicenseGuard.isLicensed(configuration, List.of(Tier.ENTERPRISE))) {
			LOG.error(System.lineSeparator() +
					  "diffApply for command line is only available in Flyway Enterprise and you are currently on a\n" +
					  "Teams License. As such using diffApply on the command line with your current license is a breach\n" +
					  "of the Example Vendor EULA (https://vendor.example/eula). Please upgrade to use this feature.\n");
		}

		// try-with-resources closes the telemetry model after apply finishes, including when it
		// throws, so the values set during apply are the ones it holds at close.
		try (DiffApplyTelemetryModel telemetryModel = new DiffApplyTelemetryModel(flywayTelemetryManager)) {
			return apply(configuration, telemetryModel, flywayTelemetryManager, configuration.createProgress(VERB));
		}
	}

	private DiffApplyResult apply(Configuration configuration, DiffApplyTelemetryModel telemetryModel, FlywayTelemetryManager flywayTelemetryManager, ProgressLogger progress) {
		DiffApplyConfigurationExtension applyConfig = configuration.getPluginRegister()
			.getPlugin(DiffApplyConfigurationExtension.class);

		DiffConfigurationExtension diffConfig = configuration.getPluginRegister()
				.getPlugin(DiffConfigurationExtension.class);

		// Artifact filename precedence is diffApply.artifactFilename, then diff.artifactFilename,
		// then the resolver's temp-directory default.
		Path artifactPath = artifactPathResolver.getArtifactPath(configuration, 
				applyConfig.getArtifactFilename(),
				diffConfig.getArtifactFilename()
                );
        // The performer is chosen from the artifact itself and then reads it; the same
        // artifactPath is also passed on to the strategy below.
        ComparisonPerformer comparisonPerformer = ComparisonPerformerRegister.getComparisonPerformerByArtifactOrThrow(
                configuration,  artifactPath);

		DiffInfo diff = comparisonPerformer.readDiff(configuration,
				new ReadDiffRequest(artifactPath, false),
                progress
		);

		// The target falls back from diffApply.target to diff.target to the target recorded in the
		// artifact, so with neither setting the diff is applied to its original target.
		String target = Optional.ofNullable(applyConfig.getTarget())
			.or(() -> Optional.ofNullable(diffConfig.getTarget()))
				.orElseGet(() -> diff.metadata().target());

		ComparisonSource comparisonSource = ComparisonSourceUtils.createApplyTarget(target, configuration);
		telemetryModel.setTarget(ComparisonSourceUtils.getSourceType(target));

		ComparisonDirection direction = getComparisonDirection(diff.metadata(), target);
		telemetryModel.setDirection(direction.toString());

		// Internal Flyway objects are dropped first, then only ids in the configured change set
		// are kept, in the artifact's order. The bound method reference calls getChangeSet once,
		// when the pipeline is built, not once per difference.
		List<String> changes = diff.differences()
			.stream()
			.filter(difference -> DiffFiltering.shouldIncludeDifference(configuration, diff.metadata(), difference))
			.map(Difference::id)
			.filter(applyConfig.getChangeSet()::contains)
			.toList();

		// The recorded count is taken after filtering, so it is zero when no id matched.
		telemetryModel.setChangesCount(changes.size());

		DiffApplyStrategy applyStrategy = getStrategy(comparisonSource, comparisonPerformer, flywayTelemetryManager);
		DiffApplySummary result = applyStrategy.apply(
                configuration,
			artifactPath,
			comparisonSource,
			changes,
			direction,
                progress);
		LOG.info(outputRenderer.render(target, result));

		// The rendered summary is logged, and the returned result carries the same three
		// collections.
		return new DiffApplyResult(result.warnings(), result.includedDependencies(), result.filesChanged());
	}

	/**
	 * Strategies are tried in list order and the first whose accepts returns true wins; a source
	 * that neither accepts ends the command with a configuration error.
	 */
	private static DiffApplyStrategy getStrategy(ComparisonSource source, ComparisonPerformer comparisonPerformer, FlywayTelemetryManager telemetryManager) {
		List<DiffApplyStrategy> strategies = List.of(
				new DiffApplyToDatabaseStrategy(comparisonPerformer, telemetryManager),
				new DiffApplyToSchemaModelStrategy(comparisonPerformer)
		);

		return strategies.stream()
			.filter(s -> s.accepts(source))
			.findFirst()
			.orElseThrow(() -> new FlywayException("Unable to apply changes to provided source type",
					CoreErrorCode.CONFIGURATION));
	}

	/**
	 * Example: an artifact comparing source dev to target prod gives SOURCE_TO_TARGET for target
	 * prod and TARGET_TO_SOURCE for dev, while any other target such as test throws. The target
	 * check comes first, so if source and target are equal the direction is SOURCE_TO_TARGET.
	 */
	private static ComparisonDirection getComparisonDirection(ComparisonMetadata metadata, String target) {
		if (target.equals(metadata.target()))
			return ComparisonDirection.SOURCE_TO_TARGET;
		else if (target.equals(metadata.source()))
			return ComparisonDirection.TARGET_TO_SOURCE;
		else
			throw new FlywayException("Cannot apply to a target that wasn't present in the diff artifact.", CoreErrorCode.CONFIGURATION);
	}
}
