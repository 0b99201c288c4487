/*
 * Comparison performer for sources with nothing in them: an explicit empty source, or a schema
 * model path that is missing or is a directory with no entries. Diff requests get no differences
 * and metadata of "empty", artifacts are never claimed, and snapshot, model and generation
 * requests fail with a configuration error. Selection goes through handlesComparisonSource, whose
 * file check may itself throw a FlywayException when the directory cannot be listed.
 */
package org.flywaydb.comparison.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import org.flywaydb.comparison.core.models.ComparisonMetadata;
import org.flywaydb.comparison.core.models.DiffInfo;
import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.comparison.core.models.GeneratedDeploymentScript;
import org.flywaydb.comparison.core.models.GeneratedMigration;
import org.flywaydb.comparison.core.models.ModelSummary;
import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.comparison.core.models.sources.EmptyComparisonSource;
import org.flywaydb.comparison.core.models.sources.SchemaModelComparisonSource;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;

public class EmptyComparisonPerformer implements ComparisonPerformer {

    private static final int PRIORITY = 999;

    /**
     * Example: a schema model path that exists as a regular file is not handled, because
     * isEmptyDirectory returns false for non-directories; a missing path or a directory with zero
     * entries is handled.
     */
    @Override
    public boolean handlesComparisonSource(Configuration configuration, ComparisonSource comparisonSource) {
        return comparisonSource instanceof EmptyComparisonSource || (comparisonSource instanceof SchemaModelComparisonSource schemaModelSource && isEmptySchemaModel(schemaModelSource.path()));
    }

    /**
     * Always false, so getComparisonPerformerByArtifact never returns this performer and artifacts
     * are left to other performers.
     */
    @Override
    public boolean handlesArtifact(Path artifactPath) {
        return false;
    }

    @Override
    public void generateSnapshot(Configuration configuration, GenerateSnapshotRequest request, ProgressLogger progress) {
        throw new FlywayException("Cannot generate snapshot from an empty source.", CoreErrorCode.CONFIGURATION);
    }

    /**
     * Comparing empty sides yields no differences, and nothing is written to the artifact path.
     */
    @Override
    public Collection<Difference> diff(Configuration configuration, DiffRequest request, ProgressLogger progress) {
        return List.of();
    }

    /**
     * Reads nothing from the artifact; the result is an empty difference list with both metadata
     * fields set to "empty".
     */
    @Override
    public DiffInfo readDiff(Configuration configuration, ReadDiffRequest request, ProgressLogger progress) {
        return new DiffInfo(List.of(), new ComparisonMetadata("empty", "empty"));
    }

    @Override
    public Collection<Difference> readDiffText(Configuration configuration, DiffTextRequest request, ProgressLogger progress) {
        return List.of();
    }

    @Override
    public ModelSummary model(Configuration configuration, ApplyRequest request, ProgressLogger progress) {
        throw new FlywayException("Cannot run model using an empty source.", CoreErrorCode.CONFIGURATION);
    }

    @Override
    public GeneratedMigration generateVersionedMigration(Configuration configuration, GenerateRequest request, ProgressLogger progress) {
        throw new FlywayException("Cannot generate versioned migration between two empty sources.", CoreErrorCode.CONFIGURATION);
    }

    @Override
    public GeneratedDeploymentScript generateDeploymentScript(Configuration configuration, GenerateRequest request, ProgressLogger progress) {
        throw new FlywayException("Cannot generate deployment script between two empty sources.", CoreErrorCode.CONFIGURATION);
    }

    @Override
    public Collection<GeneratedMigration> generateRepeatable(Configuration configuration, GenerateRepeatableRequest request, ProgressLogger progress) {
        throw new FlywayException("Cannot generate repeatable between two empty sources.", CoreErrorCode.CONFIGURATION);
    }

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    /**
     * Files.exists does not throw, so the IOException can only come from listing the directory; it
     * is rethrown unchecked so the boolean predicate can propagate it.
     */
    private static boolean isEmptySchemaModel(Path schemaModelLocation) {
        try {
            return !Files.exists(schemaModelLocation) || isEmptyDirectory(schemaModelLocation);
        } catch (IOException ioException) {
            throw new FlywayException("Unable to check if schema model is empty", ioException);
        }
    }

    private static boolean isEmptyDirectory(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            // try-with-resources closes the directory stream; findFirst stops after one entry, so
            // a large directory is not fully listed.
            try (var subPaths = Files.list(path)) {
                return subPaths.findFirst().isEmpty();
            }
        }

        return false;
    }
}
