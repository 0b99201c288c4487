/*
 * Runs the apply command, which takes a stored diff artifact and pushes selected differences onto
 * a live database or a schema model. handle resolves the artifact path from the apply settings or
 * else the diff settings, finds a comparison performer for that artifact and reads the diff. It
 * then settles the target, builds a comparison source for it and works out which side of the diff
 * the target was. It keeps only the chosen change ids and hands everything to the first strategy
 * that accepts the source. The strategy's summary is returned wrapped in an ApplyResult.
 */
package org.flywaydb.develop.apply;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.flywaydb.comparison.core.ComparisonPerformer;
import org.flywaydb.comparison.core.ComparisonPerformerRegister;
import org.flywaydb.comparison.core.ReadDiffRequest;
import org.flywaydb.comparison.core.models.ComparisonDirection;
import org.flywaydb.comparison.core.models.ComparisonMetadata;
import org.flywaydb.comparison.core.models.DiffInfo;
import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.ProgressLoggerEmpty;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.internal.configuration.ConfigUtils;
import org.flywaydb.core.internal.logging.PreviewFeatureWarning;
import org.flywaydb.develop.comparison.ComparisonSourceFactoriesProvider;
import org.flywaydb.develop.comparison.ComparisonSourceFactoriesProviderImpl;
import org.flywaydb.develop.comparison.ComparisonSourceFactory;
import org.flywaydb.develop.diff.DiffConfigurationExtension;

public class ApplyCommandExtension implements CommandExtension {

    private static final Log LOG = LogFactory.getLog(ApplyCommandExtension.class);
    private static final String VERB = "apply";

    /**
     * Supplies the factories that turn a target string into a comparison source; it is set only by
     * the constructors.
     */
    private ComparisonSourceFactoriesProvider comparisonSourceFactoriesProvider;

    /**
     * Default wiring uses the standard provider; the one-argument constructor lets another
     * provider be injected.
     */
    public ApplyCommandExtension() {
        this(new ComparisonSourceFactoriesProviderImpl());
    }

    @Override
    public boolean isEnabled() {
        // The command is offered only when the preview-feature check for this verb passes.
        return PreviewFeatureWarning.isPreviewFeatureEnabled(VERB, "REDGATE_FLYWAY_DIFF_VERB", false);
    }

    @Override
    public boolean handlesCommand(String command) {
        return VERB.equals(command);
    }

    @Override
    public boolean handlesParameter(String parameter) {
        // This extension claims no command-line parameters.
        return false;
    }

    @Override
    public OperationResult handle(String command, Configuration config, List<String> flags,
            FlywayTelemetryManager flywayTelemetryManager) throws FlywayException {
        var progress = config.createProgress(VERB);
        var applyConfig = config.getPluginRegister().getPlugin(ApplyConfigurationExtension.class);
        var diffConfig = config.getPluginRegister().getPlugin(DiffConfigurationExtension.class);

        // Apply settings win over diff settings; with neither set the command fails before any
        // file is read. The chosen name is resolved against the configured working directory.
        Path artifactPath = Optional.ofNullable(applyConfig.getArtifactFilename())
                .or(() -> Optional.ofNullable(diffConfig.getArtifactFilename()))
                .map(p -> Path.of(ConfigUtils.getFilenameWithWorkingDirectory(p, config)))
                .orElseThrow(() -> new FlywayException("Diff artifact is required for apply", CoreErrorCode.CONFIGURATION));

        // The performer is looked up from the artifact; if none is found the command stops with a
        // configuration error.
        var comparisonPerformer = ComparisonPerformerRegister.getComparisonPerformerByArtifact(config, artifactPath)
                .orElseThrow(() -> new FlywayException("No comparison capability found for database type", CoreErrorCode.CONFIGURATION));

        var diff = comparisonPerformer.readDiff(config, new ReadDiffRequest(artifactPath, false), progress);

        // Target order is apply setting, then diff setting, then the diff's own recorded target;
        // in that last case the direction below is always SOURCE_TO_TARGET.
        var target = Optional.ofNullable(applyConfig.getTarget())
                .or(() -> Optional.ofNullable(diffConfig.getTarget()))
                .orElseGet(() -> diff.metadata().target());

        var comparisonSource = createTarget(config, target);

        var direction = ApplyCommandExtension.getComparisonDirection(diff.metadata(), target);

        // Keeps the diff's order of difference ids and drops any id the change set does not
        // contain, so ids in the change set that match no difference are silently ignored.
        var changes = diff.differences().stream().map(Difference::id).filter(applyConfig.getChangeSet()::contains).toList();

        var applyStrategy = ApplyCommandExtension.getStrategy(comparisonSource, comparisonPerformer, flywayTelemetryManager);

        return new ApplyResult(applyStrategy.apply(config, artifactPath, comparisonSource, changes, direction, progress));
    }

    private ComparisonSource createTarget(Configuration config, String target) {
        // Empty and migrations targets are rejected case-insensitively, while the snapshot prefix
        // check below is case-sensitive.
        if ("empty".equalsIgnoreCase(target)) {
            throw new FlywayException("Cannot apply to an empty target. If you wanted to generate a baseline migration, use flyway generate instead.", CoreErrorCode.CONFIGURATION);
        }
        if ("migrations".equalsIgnoreCase(target)) {
            throw new FlywayException("Cannot apply to an empty target. If you wanted to generate a migration, use flyway generate instead.", CoreErrorCode.CONFIGURATION);
        }
        if (target.startsWith("snapshot:")) {
            throw new FlywayException("Cannot apply changes to a snapshot. Consider generating a new snapshot with flyway snapshot, or generating a migration with flyway generate.", CoreErrorCode.CONFIGURATION);
        }

        // The first factory that claims the target wins; if none does, the default factory is used
        // instead of failing.
        ComparisonSourceFactory comparisonSourceFactory = comparisonSourceFactoriesProvider.getComparisonSourceFactories().stream()
                .filter(x -> x.handlesSource(target))
                .findFirst()
                .orElse(comparisonSourceFactoriesProvider.getDefaultComparisonSourceFactory());

        // Only the created source is kept, and progress from creating it goes to an empty logger.
        return comparisonSourceFactory.createComparisonSource(target, config, null, new ProgressLoggerEmpty()).source();
    }

    private static ApplyStrategy getStrategy(ComparisonSource source,
                                             ComparisonPerformer comparisonPerformer,
                                             FlywayTelemetryManager telemetryManager) {
        // the first strategy that accepts the source is used, so the order matters
        var strategies = List.of(
            new ApplyToDatabaseStrategy(comparisonPerformer, telemetryManager),
            new ApplyToSchemaModelStrategy(comparisonPerformer)
        );
        // A source that neither strategy accepts ends the command with a configuration error.
        return strategies.stream().filter(s -> s.accepts(source)).findFirst()
                .orElseThrow(() -> new FlywayException("No apply strategy found for source type", CoreErrorCode.CONFIGURATION));
    }

    /**
     * For a diff recorded from dev to prod, target prod gives SOURCE_TO_TARGET, target dev gives
     * TARGET_TO_SOURCE, and any other name throws. Names must match exactly, and a target equal to
     * both sides takes SOURCE_TO_TARGET.
     */
    private static ComparisonDirection getComparisonDirection(ComparisonMetadata metadata, String target) {
        if (target.equals(metadata.target())) {
            return ComparisonDirection.SOURCE_TO_TARGET;
        }

        if (target.equals(metadata.source())) {
            return ComparisonDirection.TARGET_TO_SOURCE;
        }

        throw new FlywayException("Cannot apply to a target that wasn't preset in the diff artifact.", CoreErrorCode.CONFIGURATION);
    }

    public ApplyCommandExtension(ComparisonSourceFactoriesProvider comparisonSourceFactoriesProvider) {
        this.comparisonSourceFactoriesProvider = comparisonSourceFactoriesProvider;
    }
}
