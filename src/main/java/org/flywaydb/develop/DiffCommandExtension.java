/*
 * Runs the "diff" command by turning the configured source and target strings into comparison
 * sources, then picking a comparison performer and running it. The differences it returns are
 * filtered and wrapped in a DiffCommandResult. Source and target are built before the performer
 * lookup because that lookup inspects them. One progress logger with three steps is shared, and
 * the source, target and comparison stages each get one sub-task. The artifact path handed to the
 * comparison comes either from configuration or from a fixed file in the JVM temp directory.
 */
package org.flywaydb.develop;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import org.flywaydb.comparison.core.ComparisonPerformer;
import org.flywaydb.comparison.core.ComparisonPerformerRegister;
import org.flywaydb.comparison.core.DiffRequest;
import org.flywaydb.comparison.core.models.ComparisonMetadata;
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
import org.flywaydb.core.internal.configuration.ConfigUtils;
import org.flywaydb.core.internal.logging.PreviewFeatureWarning;
import org.flywaydb.develop.comparison.ComparisonSourceUtils;
import org.flywaydb.develop.diff.DiffConfigurationExtension;

public class DiffCommandExtension implements CommandExtension {

    private static final Log LOG = LogFactory.getLog(DiffCommandExtension.class);

    /**
     * Used three ways: to gate the preview feature, to match the command name and to name the
     * progress logger.
     */
    private static final String VERB = "diff";

    @Override
    public boolean isEnabled() {
        return PreviewFeatureWarning.isPreviewFeatureEnabled(VERB, "REDGATE_FLYWAY_DIFF_VERB", false);
    }

    @Override
    public boolean handlesCommand(String command) {
        // Case-sensitive exact match, so "DIFF" is not handled; a null command gives false rather
        // than an exception.
        return VERB.equals(command);
    }

    @Override
    public boolean handlesParameter(String parameter) {
        return false;
    }

    @Override
    public OperationResult handle(String command, Configuration config, List<String> flags, FlywayTelemetryManager flywayTelemetryManager)
        throws FlywayException {

        // Diff settings are read from the plugin register; they supply the source and target
        // strings and the optional artifact filename.
        DiffConfigurationExtension diffConfig = config.getPluginRegister().getPlugin(DiffConfigurationExtension.class);

        ProgressLogger progress = config.createProgress(VERB);
        // Three steps, one for each sub-task created below: "source", "target" and "comparison".
        progress.pushSteps(3);

        // The factory result can carry preparation info as well, but only the comparison source
        // itself is kept here.
        ComparisonSource source = ComparisonSourceUtils.createSource(
            diffConfig.getSource(), config, diffConfig, progress.subTask("source")).source();
        ComparisonSource target = ComparisonSourceUtils.createSource(
            diffConfig.getTarget(), config, diffConfig, progress.subTask("target")).source();

        // Records the configured strings as written (for example "env:dev"), not the resolved
        // environments.
        ComparisonMetadata comparisonMetadata = new ComparisonMetadata(
            diffConfig.getSource(), diffConfig.getTarget());

        // Lookup order: the source's capability, then the target's. If
        // none match, this fails as a configuration error before any comparison runs.
        ComparisonPerformer comparisonPerformer = ComparisonPerformerRegister
            .getComparisonPerformerBySource(config, source)
            .or(() -> ComparisonPerformerRegister.getComparisonPerformerBySource(config, target))
            .orElseThrow(() -> new FlywayException("No comparison capability found for database type", CoreErrorCode.CONFIGURATION));

        // Runs only after a performer has been found, so a missing capability fails before any
        // comparison work or artifact writing.
        Collection<Difference> differences = comparisonPerformer.diff(
            config,
            new DiffRequest(source,
            target,
            getArtifactPath(config, diffConfig),
            comparisonMetadata, false, false),
            progress.subTask("comparison"));


        // Leave out differences for the schema history table
        var filtered = differences.stream()
                .filter(diff -> !diff.matches("TABLE", null,
                        config.getTable()))
                // and for the schema snapshot table
                .filter(diff -> !diff.matches("TABLE", null,
                        "redgate_schema_snapshot"))
                .toList();
        // Stream.toList gives an unmodifiable list, so callers of the result cannot add or remove
        // differences.
        return new DiffCommandResult(filtered);
    }

    /**
     * A configured filename is resolved against the working directory and made absolute. Without
     * one, every run uses the same file, for example /tmp/flyway.artifact.diff when java.io.tmpdir
     * is /tmp.
     */
    private Path getArtifactPath(Configuration config, DiffConfigurationExtension diffConfig) {
        if (diffConfig.getArtifactFilename() != null) {
            return Path.of(ConfigUtils.getFilenameWithWorkingDirectory(diffConfig.getArtifactFilename(), config)).toAbsolutePath();
        }
        return Path.of(System.getProperty("java.io.tmpdir"), "flyway.artifact.diff").toAbsolutePath();
    }
}
