/*
 * Sends a comparison source string to the first factory in a fixed list whose handlesSource
 * accepts it, either to name its type or to build it. The database factory accepts every string,
 * so it serves as the fallback and the other factories are tried before it. Apply targets are
 * checked before dispatch, and the schema-model source can also be built directly without a source
 * string.
 */
package org.flywaydb.develop.comparison;

import java.util.Collection;
import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.comparison.core.models.sources.SchemaModelComparisonSource;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.ProgressLoggerEmpty;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ComparisonSourceUtils {

    /**
     * Order matters: findFirst picks the earliest match, and the database factory's handlesSource
     * returns true for any string, so a factory placed after it would never be reached.
     */
    private static final Collection<ComparisonSourceFactory> FACTORIES = List.of(
            new EmptyComparisonSourceFactory(),
            new SchemaModelComparisonSourceFactory(),
            new SnapshotComparisonSourceFactory(),
            new DatabaseComparisonSourceFactory());

    /**
     * Returns the type label of the first matching factory, for example "EMPTY" gives "empty" and
     * "dev" gives "database".
     */
    public static String getSourceType(String source) {
        return FACTORIES.stream()
                .filter(f -> f.handlesSource(source))
                .map(f -> f.getSourceName(source))
                .findFirst()
                .orElse(null);
    }

    public static ResolvedComparisonSource createSource(
            String source, Configuration config, ComparisonSourceArgs sourceArgs, ProgressLogger progress) {
        return FACTORIES.stream()
                .filter(f -> f.handlesSource(source))
                .map(f -> f.createComparisonSource(source, config, sourceArgs, progress))
                .findFirst()
                .orElseThrow(() -> new FlywayException(
                        "Unknown comparison source: " + source, CoreErrorCode.CONFIGURATION));
    }

    /**
     * Resolves a target that changes can be applied to. "empty" and "migrations" (any case) and
     * "snapshot:" targets are configuration errors. Resolution reports no progress.
     */
    public static ComparisonSource createApplyTarget(String target, Configuration config) {
        if ("empty".equalsIgnoreCase(target)) {
            throw new FlywayException("Cannot apply to an empty target. If you wanted to generate a baseline migration, use flyway generate instead.", CoreErrorCode.CONFIGURATION);
        }
        if ("migrations".equalsIgnoreCase(target)) {
            throw new FlywayException("Cannot apply to an empty target. If you wanted to generate a migration, use flyway generate instead.", CoreErrorCode.CONFIGURATION);
        }
        // This check is case-sensitive, matching the snapshot factory's own prefix test.
        if (target.startsWith("snapshot:")) {
            throw new FlywayException("Cannot apply changes to a snapshot. Consider generating a new snapshot with flyway snapshot, or generating a migration with flyway generate.", CoreErrorCode.CONFIGURATION);
        }
        // The rejections above also keep the null sourceArgs away from the migrations and snapshot
        // paths, which call methods on it; the factories still reachable here ignore it.
        return createSource(target, config, null, new ProgressLoggerEmpty()).source();
    }

    public static SchemaModelComparisonSource createModelSource(Configuration config, ProgressLogger progress) {
        SchemaModelComparisonSourceFactory factory = new SchemaModelComparisonSourceFactory();
        // Calls the factory directly with its own type name, so no dispatch happens; the cast
        // holds because this factory only returns SchemaModelComparisonSource.
        ResolvedComparisonSource source = factory.createComparisonSource(
                SchemaModelComparisonSourceFactory.SOURCE_TYPE, config, null, progress);
        return (SchemaModelComparisonSource) source.source();
    }
}
