/*
 * Implements the diffText command, which reads a diff artifact, narrows its differences to the
 * configured change ids and fetches the object definitions for those ids. The result is either
 * logged as rendered text or left in the returned result for JSON output. handle wraps the work in
 * a telemetry span. fetchDiffText records the change count on the span's model, and the
 * human-readable flag is set only on the text path. The renderer factory chooses colored or plain
 * output from the configuration on each call.
 */
package org.flywaydb.develop.difftext;

import static org.flywaydb.core.TelemetrySpan.trackSpan;
import static org.flywaydb.core.internal.util.TelemetryUtils.getTelemetryManager;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import lombok.AllArgsConstructor;

import org.flywaydb.comparison.core.ComparisonPerformer;
import org.flywaydb.comparison.core.ComparisonPerformerRegister;
import org.flywaydb.comparison.core.DiffTextRequest;
import org.flywaydb.comparison.core.ReadDiffRequest;
import org.flywaydb.comparison.core.models.DiffInfo;
import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.core.FlywayTelemetryManager;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.extensibility.ConfigurationParameter;
import org.flywaydb.core.internal.util.Pair;
import org.flywaydb.develop.configuration.ConfigParameterPathResolver;
import org.flywaydb.develop.diff.DiffConfigurationExtension;

@AllArgsConstructor
public class DiffTextCommandExtension implements CommandExtension {
    private static final Log LOG = LogFactory.getLog(DiffTextCommandExtension.class);
    private static final String VERB = "diffText";

    private final ConfigParameterPathResolver configPathResolver;
    private final Function<FlywayTelemetryManager, DiffTextTelemetryModel> telemetryFactory;
    /**
     * Initialized inline, so the Lombok-generated constructor takes only the two fields above, and
     * the renderer factory is always the default one.
     */
    private final DiffTextOutputRendererFactory rendererFactory = new DiffTextOutputRendererFactory();

    public DiffTextCommandExtension() {
        this(new ConfigParameterPathResolver(FileSystems.getDefault()), DiffTextTelemetryModel::new);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getDescription() {
        return "Shows the object differences for changes computed by flyway diff";
    }

    @Override
    public List<Pair<String, String>> getUsage() {
        return List.of(Pair.of(VERB, getDescription()));
    }

    @Override
    public List<ConfigurationParameter> getConfigurationParameters() {
        return DiffTextConfigurationExtension.getConfigurationParameters();
    }

    @Override
    public boolean handlesCommand(String command) {
        return VERB.equals(command);
    }

    @Override
    public boolean handlesParameter(String parameter) {
        // Returns false for every parameter; the options this command reads are the diffText.*
        // configuration entries.
        return false;
    }

    @Override
    public OperationResult handle(String command, Configuration config, List<String> flags) throws FlywayException {
        return trackSpan(telemetryFactory.apply(getTelemetryManager(config)), telemetryModel -> {
            final DiffTextCommandResult result = fetchDiffText(config, telemetryModel);
            // Any output type other than exactly "json", null included, takes the text path; the
            // result is returned either way.
            if (!"json".equals(config.getModernConfig().getFlyway().getOutputType())) {
                telemetryModel.setRenderedHumanReadable(true);
                LOG.info(rendererFactory.create(config).render(result.differences()));
            }
            return result;
        });
    }

    private DiffTextCommandResult fetchDiffText(Configuration config, DiffTextTelemetryModel telemetryModel) {
        final DiffTextConfigurationExtension diffTextConfig =
                config.getPluginRegister().getPlugin(DiffTextConfigurationExtension.class);
        final DiffConfigurationExtension diffConfig =
                config.getPluginRegister().getPlugin(DiffConfigurationExtension.class);
        final ProgressLogger progress = config.createProgress(VERB);
        // Both the diffText and the diff artifact filenames are passed; the resolver decides which
        // one is used.
        final Path artifactPath = configPathResolver.getArtifactPath(config,
                diffTextConfig.getArtifactFilename(),
                diffConfig.getArtifactFilename());
        final ComparisonPerformer comparisonPerformer =
                ComparisonPerformerRegister.getComparisonPerformerByArtifactOrThrow(config, artifactPath);

        // The full diff must be read first, because its difference ids are the only source for the
        // change list below.
        final DiffInfo diff = comparisonPerformer.readDiff(config, new ReadDiffRequest(artifactPath, false), progress);

        // Keeps artifact order and drops any id the change set does not contain; ids in the change
        // set but absent from the artifact never reach the request. E.g. artifact ids [a, b, c]
        // with change set {b, x} give [b].
        final List<String> changes = diff.differences().stream()
                .map(Difference::id)
                .filter(diffTextConfig.getChangeSet()::contains)
                .toList();
        telemetryModel.setChangesCount(changes.size());
        DiffTextRequest request = new DiffTextRequest(artifactPath, changes);
        // Reuses the same progress logger and artifact path as the readDiff call above.
        final Collection<Difference> differences = comparisonPerformer.readDiffText(config, request, progress);
        return new DiffTextCommandResult(differences);
    }
}
