/*
 * Shared implementation of the comparison operations for engine-backed performers. Each operation
 * builds an EngineRequest through the request factory and runs the located engine executable with
 * a fixed verb ("snapshot", "compare", "read-result", "read-diff-text", "apply" or
 * "generate-scripts"). It then reads the matching typed result and turns a reported error into an
 * exception before converting the payload. Subclasses supply the DifferenceConverter, with its
 * object-type mapping, and the zip entries that identify their artifacts. Script generation also
 * writes or returns script and config paths, and filters transaction-related warnings out of
 * migration results.
 */
package org.flywaydb.comparison.engines;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipFile;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.flywaydb.comparison.core.ApplyRequest;
import org.flywaydb.comparison.core.ApplySettings;
import org.flywaydb.comparison.core.ComparisonPerformer;
import org.flywaydb.comparison.core.DiffRequest;
import org.flywaydb.comparison.core.DiffTextRequest;
import org.flywaydb.comparison.core.GenerateRepeatableRequest;
import org.flywaydb.comparison.core.GenerateRequest;
import org.flywaydb.comparison.core.GenerateSnapshotRequest;
import org.flywaydb.comparison.core.ReadDiffRequest;
import org.flywaydb.comparison.core.models.CompareWarning;
import org.flywaydb.comparison.core.models.ComparisonDirection;
import org.flywaydb.comparison.core.models.DiffInfo;
import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.comparison.core.models.GeneratedDeploymentScript;
import org.flywaydb.comparison.core.models.GeneratedMigration;
import org.flywaydb.comparison.core.models.ModelSummary;
import org.flywaydb.comparison.core.models.sources.SchemaModelComparisonSource;
import org.flywaydb.comparison.engines.models.EngineRequest;
import org.flywaydb.comparison.engines.models.apply.ApplyResult;
import org.flywaydb.comparison.engines.models.apply.ComparisonWarning;
import org.flywaydb.comparison.engines.models.comparison.ComparisonDifferenceType;
import org.flywaydb.comparison.engines.models.comparison.ComparisonResult;
import org.flywaydb.comparison.engines.models.generateScripts.DeploymentDetailsSummary;
import org.flywaydb.comparison.engines.models.generateScripts.GenerateScriptsResult;
import org.flywaydb.comparison.engines.models.readDiff.ReadDiffResult;
import org.flywaydb.comparison.engines.models.snapshot.SnapshotResult;
import org.flywaydb.comparison.engines.requests.ComparisonRequestFactory;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;

@AllArgsConstructor(access = AccessLevel.PROTECTED)
abstract class FlywayComparisonPerformer implements ComparisonPerformer {

    /**
     * Every operation sends its request through this runner, so it decides how the engine process
     * is launched and parsed.
     */
    protected final CompareProcessRunner compareProcessRunner;
    protected final ComparisonRequestFactory requestFactory;
    /**
     * Asked for the executable on every call, so a locator that fails, for example because the
     * binary is missing, fails each operation.
     */
    protected final CommandLineLocator commandLineLocator;

    /**
     * Called once per operation with that request's definition flag, so definitions follow each
     * request rather than the instance.
     */
    protected abstract DifferenceConverter createDifferenceConverter(boolean includeDefinitions);

    /**
     * @return A list of entries that must exist in the zipped artifact for it to be
     * considered valid for this comparison performer engine
     */
    abstract Collection<String> artifactEntries();

    /**
     * Verifies that every entry returned by {@link #artifactEntries()} can be found in
     * the artifact file specified by {@code artifactPath}.
     *
     * @param artifactPath Path to the artifact file.
     * @return True if all entries can be found, false otherwise.
     */
    @Override
    public boolean handlesArtifact(Path artifactPath) {
        // A missing file is reported as not handled; an existing file that cannot be opened as a
        // zip throws instead of returning false.
        if (!Files.exists(artifactPath)) {
            return false;
        }

        try (ZipFile zipFile = new ZipFile(artifactPath.toFile())) {
            // If artifactEntries is empty, allMatch is true and any readable zip is accepted.
            return artifactEntries().stream()
                .map(zipFile::getEntry)
                .allMatch(Objects::nonNull);
        } catch (Exception e) {
            throw new FlywayException(
                "Error reading artifact: " + artifactPath,
                e
            );
        }
    }

    @Override
    public void generateSnapshot(
        Configuration config,
        GenerateSnapshotRequest request,
        ProgressLogger progress
    ) {
        // The snapshot result carries no payload used here; success is only the absence of an
        // error.
        EngineRequest engineRequest = requestFactory.createSnapshotRequest(
            config,
            request.source(),
            request.snapshotPath()
        );

        SnapshotResult result = compareProcessRunner.runRequest(
            config,
            commandLineLocator.getCompareCommandLine(),
            "snapshot",
            engineRequest,
            progress,
            SnapshotResult.class
        );

        // Every engine call follows this pattern: a non-null error on the result is converted to
        // an exception before any payload is read.
        if (result.error() != null) {
            throw result.error().toException();
        }
    }

    @Override
    public Collection<Difference> diff(
        Configuration config,
        DiffRequest request,
        ProgressLogger progress
    ) {
        // Creates the artifact's parent directory so the engine can write there. A bare file name
        // has no parent, so this step is skipped for it.
        if (request.artifactPath().getParent() != null && !request.artifactPath().getParent().toFile().exists()) {
            try {
                Files.createDirectories(request.artifactPath().getParent());
            } catch (IOException e) {
                throw new FlywayException("Error creating artifact directory: " + request.artifactPath().getParent(), e);
            }
        }

        // The same includeDefinitions value goes to both the engine request and the converter, so
        // definitions are requested and then kept.
        DifferenceConverter differenceConverter = createDifferenceConverter(request.includeDefinitions());
        EngineRequest engineRequest = requestFactory.createCompareRequest(
            config,
            request.from(),
            request.to(),
            request.artifactPath(),
            request.includeDefinitions(),
            request.includeInternalObjects(),
            request.metadata()
        );
        ComparisonResult result = compareProcessRunner.runRequest(
            config,
            commandLineLocator.getCompareCommandLine(),
            "compare",
            engineRequest,
            progress,
            ComparisonResult.class
        );

        if (result.error() != null) {
            throw result.error().toException();
        }

        // Converted in engine order into an unmodifiable list.
        return result.result().stream().map(differenceConverter::convertDifference).toList();
    }

    /**
     * Returns the stored comparison together with the user data saved in the artifact, as a
     * DiffInfo.
     */
    public DiffInfo readDiff(
        Configuration config,
        ReadDiffRequest request,
        ProgressLogger progress
    ) {
        // Definitions are kept only if the request asks for them, even when the stored artifact
        // contains them.
        DifferenceConverter differenceConverter = createDifferenceConverter(request.includeDefinitions());
        EngineRequest engineRequest = requestFactory.createReadResultRequest(
            config,
            request.artifactPath()
        );
        ReadDiffResult result = compareProcessRunner.runRequest(
            config,
            commandLineLocator.getCompareCommandLine(),
            "read-result",
            engineRequest,
            progress,
            ReadDiffResult.class
        );

        if (result.error() != null) {
            throw result.error().toException();
        }

        return new DiffInfo(
            result.result().comparison().stream().map(differenceConverter::convertDifference).toList(),
            result.result().userData()
        );
    }

    @Override
    public Collection<Difference> readDiffText(
        Configuration config,
        DiffTextRequest request,
        ProgressLogger progress
    ) {
        // Always keeps definitions, because the selected changes are returned together with their
        // definition text.
        DifferenceConverter differenceConverter = createDifferenceConverter(true);
        EngineRequest engineRequest = requestFactory.createReadDiffTextRequest(
            config,
            request.artifactPath(),
            request.changes()
        );
        ComparisonResult result = compareProcessRunner.runRequest(
            config,
            commandLineLocator.getCompareCommandLine(),
            "read-diff-text",
            engineRequest,
            progress,
            ComparisonResult.class
        );

        if (result.error() != null) {
            throw result.error().toException();
        }

        return result.result().stream()
            .map(differenceConverter::convertDifference)
            .toList();
    }

    @Override
    public ModelSummary model(
        Configuration config,
        ApplyRequest request,
        ProgressLogger progress
    ) {
        SchemaModelComparisonSource target = request.target();
        Path artifactPath = request.artifactPath();
        Collection<String> changes = request.changes();
        ApplySettings settings = request.settings();
        boolean dryRun = request.dryRun();
        // The target, selected changes, dry-run flag and settings are passed through unchanged;
        // the engine decides what a dry run skips.
        EngineRequest engineRequest = requestFactory.createApplyRequest(
            config,
            artifactPath,
            target,
            changes,
            dryRun,
            settings
        );
        ApplyResult result = compareProcessRunner.runRequest(
            config,
            commandLineLocator.getCompareCommandLine(),
            "apply",
            engineRequest,
            progress,
            ApplyResult.class
        );

        if (result.error() != null) {
            throw result.error().toException();
        }

        // The engine's apply payload is reduced to a ModelSummary.
        return result.result().toApplySummary();
    }

    @Override
    public GeneratedMigration generateVersionedMigration(
        Configuration config,
        GenerateRequest request,
        ProgressLogger progress
    ) {
        // generateScript has already thrown if the engine reported an error, so the result payload
        // can be read directly.
        GenerateScriptsResult result = generateScript(config, request, progress);

        // The config generator receives the unfiltered engine warnings, including the transaction
        // ones removed below. It may return null, and then the migration has no config path.
        Path configPath = ScriptConfigGenerator.generateScriptConfigIfNecessary(
            request.scriptPath(),
            request.changes(),
            result.result().deploymentDetailsSummary().warnings()
        );
        DeploymentDetailsSummary summary = result.result().deploymentDetailsSummary();
        // NO_TRANSACTION and TRANSACTION_INCOMPATIBLE warnings are dropped from the returned list
        // only.
        List<CompareWarning> warnings = summary.warnings().stream()
            .map(ComparisonWarning::asWarningMessage)
            .filter(x -> x.type() != CompareWarning.WarningType.NO_TRANSACTION && x.type() != CompareWarning.WarningType.TRANSACTION_INCOMPATIBLE)
            .toList();
        return new GeneratedMigration(
            request.scriptPath().toString(),
            configPath != null ? configPath.toString() : null,
            summary.includedDependencies().stream().toList(),
            warnings
        );
    }

    @Override
    public GeneratedDeploymentScript generateDeploymentScript(
        Configuration config,
        GenerateRequest request,
        ProgressLogger progress
    ) {
        // Unlike versioned migrations, deployment scripts keep all warnings and get no config
        // file.
        GenerateScriptsResult result = generateScript(config, request, progress);
        DeploymentDetailsSummary summary = result.result().deploymentDetailsSummary();
        return new GeneratedDeploymentScript(
            request.scriptPath().toString(),
            summary.includedDependencies().stream().toList(),
            summary.warnings().stream().map(ComparisonWarning::asWarningMessage).toList()
        );
    }

    @Override
    public Collection<GeneratedMigration> generateRepeatable(
        Configuration config,
        GenerateRepeatableRequest request,
        ProgressLogger progress
    ) {
        // The keys of repeatableFilePaths are object ids; only they are sent to the engine, and
        // the same ids are used later to find each output file.
        EngineRequest generateScriptsRequest = requestFactory.createGenerateRepeatableScriptsRequest(config, request.diffPath(), request.repeatableFilePaths().keySet());
        GenerateScriptsResult result = compareProcessRunner.runRequest(
            config,
            commandLineLocator.getCompareCommandLine(),
            "generate-scripts",
            generateScriptsRequest,
            progress,
            GenerateScriptsResult.class
        );

        if (result.error() != null) {
            throw result.error().toException();
        }

        // One dependency list is computed once and attached to every generated repeatable
        // migration.
        List<String> includedDependencies = result.result().objectDetailsSummary().includedDependencies().stream().toList();

        return result.result().objectDetailsSummary().selectedObjectDetails().stream().map(objectDetails -> {
            // Warnings are narrowed to those for this object id and then filtered of the two
            // transaction warning types, as for versioned migrations.
            List<CompareWarning> warnings = result.result().objectDetailsSummary().getWarningsForObject(objectDetails.id()).stream()
                .map(ComparisonWarning::asWarningMessage)
                    .filter(x -> x.type() != CompareWarning.WarningType.NO_TRANSACTION && x.type() != CompareWarning.WarningType.TRANSACTION_INCOMPATIBLE)
                    .toList();
            // Relies on the engine returning only ids from the request's key set; an unknown id
            // would give a null path.
            Path filePath = request.repeatableFilePaths().get(objectDetails.id());

            // SQL is returned for repeatable scripts even if the object is deleted; in that case the script file is
            // written empty instead.
            boolean isDeleted = (request.comparisonDirection() == ComparisonDirection.SOURCE_TO_TARGET && objectDetails.differenceType() == ComparisonDifferenceType.ONLY_IN_TARGET) ||
                (request.comparisonDirection() == ComparisonDirection.TARGET_TO_SOURCE && objectDetails.differenceType() == ComparisonDifferenceType.ONLY_IN_SOURCE);

            // The config decision uses only this object's id, but it receives the warnings for all
            // objects.
            Path configPath = ScriptConfigGenerator.generateScriptConfigIfNecessary(
                filePath,
                List.of(objectDetails.id()),
                result.result().objectDetailsSummary().warnings()
            );

            try {
                // Overwrites any existing file or creates it, using the configured encoding.
                // Example: with SOURCE_TO_TARGET and an object ONLY_IN_TARGET, the file is
                // truncated to an empty string.
                Files.writeString(filePath, isDeleted ? "" : objectDetails.sql(), config.getEncoding(), StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
            } catch (IOException e) {
                throw new FlywayException("Failed to write script.", e);
            }
            return new GeneratedMigration(filePath.toString(), configPath != null ? configPath.toString() : null, includedDependencies, warnings);
        }).toList();
    }

    /**
     * Common engine call for versioned migrations and deployment scripts; it throws on an engine
     * error, so callers only see successful results.
     */
    private GenerateScriptsResult generateScript(
        Configuration config,
        GenerateRequest request,
        ProgressLogger progress
    ) {
        Path scriptPath = request.scriptPath();
        // The script path goes into exactly one of two slots chosen by direction: the first for
        // SOURCE_TO_TARGET, the second for TARGET_TO_SOURCE. Any other direction leaves both null.
        EngineRequest generateScriptsRequest = requestFactory.createGenerateScriptsRequest(
            config,
            request.diffPath(),
            request.changes(),
            request.comparisonDirection() == ComparisonDirection.SOURCE_TO_TARGET ? scriptPath : null,
            request.comparisonDirection() == ComparisonDirection.TARGET_TO_SOURCE ? scriptPath : null
        );
        GenerateScriptsResult result = compareProcessRunner.runRequest(
            config,
            commandLineLocator.getCompareCommandLine(),
            "generate-scripts",
            generateScriptsRequest,
            progress,
            GenerateScriptsResult.class
        );

        if (result.error() != null) {
            throw result.error().toException();
        }
        return result;
    }
}
