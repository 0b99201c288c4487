/*
 * Builds a snapshot comparison source from a "snapshot:<path>" string, resolving the path against
 * the working directory and taking its schemas from the caller's arguments.
 */
package org.flywaydb.develop.comparison;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.flywaydb.comparison.core.models.sources.SnapshotComparisonSource;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.configuration.ConfigUtils;

class SnapshotComparisonSourceFactory implements ComparisonSourceFactory {

    private static final String SOURCE_TYPE = "snapshot";

    @Override
    public String getSourceName(String source) {
        return SOURCE_TYPE;
    }

    @Override
    public boolean handlesSource(String source) {
        // The prefix test is case-sensitive, so "Snapshot:x" is not claimed here and falls through
        // to the database factory.
        return source != null
                && source.startsWith(String.format("%s:", SnapshotComparisonSourceFactory.SOURCE_TYPE));
    }

    @Override
    public ResolvedComparisonSource createComparisonSource(
            String source, Configuration config, ComparisonSourceArgs sourceArgs, ProgressLogger progress) {
        if (source == null) {
            throw new FlywayException("Unspecified diff source/target type", CoreErrorCode.CONFIGURATION);
        }

        // Skip the "snapshot:" prefix
        Path snapshotPath = Path.of(ConfigUtils.getFilenameWithWorkingDirectory(source.substring(9), config))
                .toAbsolutePath();
        // sourceArgs must be non-null here; unset snapshot schemas become an empty list.
        Collection<String> schemas = Optional.ofNullable(sourceArgs.getSnapshotSchemas())
                .orElse(List.of());

        return new ResolvedComparisonSource(new SnapshotComparisonSource(snapshotPath, schemas), null);
    }
}
