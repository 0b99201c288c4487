/*
 * Implements the "prepare" command. It picks the deployment-script strategy that accepts the
 * configured source, runs it, and checks the returned warnings against the configured abort
 * threshold. It then turns the outcome into a PrepareResult. handle wraps the whole run in a
 * telemetry span built by the injected factory. Unless the output type is "json", it also logs a
 * human-readable summary through PrepareOutputRenderer. Strategies are tried in list order and the
 * first whose handlesSource accepts the source is used, so the order in getStrategies matters.
 */
package org.flywaydb.prepare;

import java.nio.file.FileSystems;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.flywaydb.comparison.core.models.CompareWarning;
import org.flywaydb.comparison.core.models.GeneratedDeploymentScript;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.TelemetrySpan;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.extensibility.ConfigurationParameter;
import org.flywaydb.core.internal.configuration.extensions.DeployScriptFilenameConfigurationExtension;
import org.flywaydb.core.internal.util.Pair;
import org.flywaydb.core.internal.util.TelemetryUtils;
import org.flywaydb.develop.configuration.ConfigParameterPathResolver;
import org.flywaydb.prepare.configuration.PrepareConfigurationExtension;
import org.flywaydb.prepare.exceptions.FlywayPrepareCommandException;
import org.flywaydb.prepare.exceptions.FlywayPrepareErrorCode;
import org.flywaydb.prepare.strategies.PrepareFromArtifactStrategy;
import org.flywaydb.prepare.strategies.PrepareFromDatabaseStrategy;
import org.flywaydb.prepare.strategies.PrepareFromEmptyStrategy;
import org.flywaydb.prepare.strategies.PrepareFromMigrationsStrategy;
import org.flywaydb.prepare.strategies.PrepareFromSchemaModelStrategy;
import org.flywaydb.prepare.strategies.PrepareStrategy;
import org.flywaydb.prepare.strategies.PrepareStrategyResult;
import org.flywaydb.prepare.telemetry.PrepareTelemetryModel;

/**
 * Lombok generates the constructor taking the strategies and telemetry factory, so callers can
 * inject their own. The no-arg constructor supplies the defaults.
 */
@RequiredArgsConstructor
public class PrepareCommandExtension implements CommandExtension {

    private static final Log LOG = LogFactory.getLog(PrepareCommandExtension.class);

    private static final String COMMAND_NAME = "prepare";

    /**
     * Candidate strategies, consulted in iteration order; only the first one that accepts the
     * source runs.
     */
    private final Collection<PrepareStrategy> strategies;
    /**
     * Builds the per-run telemetry model from the telemetry manager found in the configuration.
     */
    private final Function<FlywayTelemetryManager, PrepareTelemetryModel> telemetryFactory;

    private final PrepareOutputRenderer prepareOutputRenderer = new PrepareOutputRenderer();

    public PrepareCommandExtension() {
        this(getStrategies(), PrepareTelemetryModel::new);
    }

    /**
     * Builds the default strategies, which share one path resolver on the default file system.
     * List.of keeps this order, so schemaModel is tested before artifact, empty, migrations and
     * database. A source accepted by two strategies goes to the earlier one.
     */
    private static Collection<PrepareStrategy> getStrategies() {
        final ConfigParameterPathResolver configPathResolver = new ConfigParameterPathResolver(FileSystems.getDefault());
        return List.of(
            new PrepareFromSchemaModelStrategy(configPathResolver),
            new PrepareFromArtifactStrategy(configPathResolver),
            new PrepareFromEmptyStrategy(),
            new PrepareFromMigrationsStrategy(configPathResolver),
            new PrepareFromDatabaseStrategy(configPathResolver)
        );
    }

    @Override
    public boolean handlesCommand(final String command) {
        return COMMAND_NAME.equals(command);
    }

    @Override
    public boolean handlesParameter(final String parameter) {
        // The command registers no parameters through this hook; its settings are described by
        // getConfigurationParameters instead.
        return false;
    }

    @Override
    public List<ConfigurationParameter> getConfigurationParameters() {
        // Advertises the prepare.* parameters together with the deploy script filename parameters,
        // because the command reads both.
        return Stream.concat(
            PrepareConfigurationExtension.getConfigurationParameters().stream(),
            DeployScriptFilenameConfigurationExtension.getConfigurationParameters().stream()
        ).toList();
    }

    @Override
    public String getDescription() {
        return "Writes a deployment script from a schemaModel, an environment, a diff artifact, or migrations to disk\n" +
            "Note that when running against migrations, there are some limitations. The resulting script will not take callbacks or Java migrations into account. This may be appropriate when it is not possible to use flyway to deploy to the target database, but otherwise `flyway migrate` is recommended instead.";
    }

    @Override
    public String getExample() {
        return "flyway prepare -prepare.source=schemaModel -prepare.target=production -prepare.scriptFilename=D__deploymentScript.sql";
    }

    @Override
    public List<Pair<String, String>> getUsage() {
        return List.of(Pair.of(COMMAND_NAME,
            "Writes a deployment script from a schemaModel, an environment, a diff artifact, or migrations to disk"));
    }

    @Override
    public OperationResult handle(final String command, final Configuration config, final List<String> flags) throws FlywayException {
        // trackSpan hands the freshly built telemetry model to the lambda, so the strategy and the
        // rendered-output flag both record into the same span.
        return TelemetrySpan.trackSpan(
            telemetryFactory.apply(TelemetryUtils.getTelemetryManager(config)),
            telemetryModel -> {
                final PrepareResult result = runPrepare(config, telemetryModel);
                // For any output type other than "json", including null, the summary is logged and
                // telemetry notes that human-readable output was produced. JSON callers get only
                // the returned result.
                if (!"json".equals(config.getModernConfig().getFlyway().getOutputType())) {
                    telemetryModel.setRenderedHumanReadable(true);
                    LOG.info(prepareOutputRenderer.render(result));
                }
                return result;
            });
    }

    private PrepareResult runPrepare(final Configuration config, final PrepareTelemetryModel telemetryModel) {
        // Progress logger named after the command, passed to the strategy for reporting during
        // generation.
        final ProgressLogger progress = config.createProgress(COMMAND_NAME);

        final PrepareConfigurationExtension prepareConfig = config.getPluginRegister().getPlugin(PrepareConfigurationExtension.class);

        // If no strategy accepts the source, the run fails here before any script work starts.
        final PrepareStrategy strategy = strategies
            .stream()
            .filter(s -> s.handlesSource(prepareConfig.getSource(), config))
            .findFirst()
            .orElseThrow(() -> new FlywayPrepareCommandException("No licensed strategy found to handle source"));

        final PrepareStrategyResult result = strategy.generateDeploymentScript(config, telemetryModel, progress);
        // Runs after generation, so the script may already have been written when this throws. The
        // exception then replaces the result.
        abortOnWarnings(prepareConfig, result);

        // A strategy result with no script maps to the no-op result, which the renderer reports as
        // "no differences".
        return result.scriptWasGenerated()
            ? PrepareResult.createResultWithScript(
                result.generatedDeploymentScript().location(),
                result.generatedDeploymentScript().includedDependencies(),
                result.generatedDeploymentScript().warnings()
            )
            : PrepareResult.createResultWithNoOp();
    }

    /**
     * Throws if any warning's severity is in the configured abort set. For example, with threshold
     * Medium the set is {HIGH, MEDIUM}, so a LOW warning passes and a HIGH one aborts. Warnings
     * with a null severity never abort. A result with no generated script yields an empty list and
     * passes.
     */
    private static void abortOnWarnings(final PrepareConfigurationExtension config, final PrepareStrategyResult result) {
        final Collection<CompareWarning.WarningSeverity> severitiesToAbortOn = config.getAbortOnWarningSeverity().getSeveritiesToAbortOn();
        final List<CompareWarning> warningsToAbortOn = Optional.ofNullable(result.generatedDeploymentScript())
            .map(GeneratedDeploymentScript::warnings)
            .orElse(Collections.emptyList())
            .stream()
            .filter(x -> x.severity() != null && severitiesToAbortOn.contains(x.severity()))
            .toList();
        if (!warningsToAbortOn.isEmpty()) {
            // The message lists each offending warning's message on its own line, starting after a
            // line break.
            throw new FlywayPrepareCommandException(
                "Warnings detected with a severity which exceeds the `abortOnWarningSeverity` threshold: " +
                    System.lineSeparator() + String.join(System.lineSeparator(),warningsToAbortOn.stream().map(CompareWarning::message).toList()),
                FlywayPrepareErrorCode.PREPARE_ABORT_ON_WARNINGS
            );
        }
    }
}
