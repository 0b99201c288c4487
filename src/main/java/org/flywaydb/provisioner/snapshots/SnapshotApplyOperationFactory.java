/*
 * Builds a SnapshotApplyOperation for one environment. It wires together a database source, a
 * snapshot source, the comparison performer registered for that pair of sources, and a
 * configuration created for the resolved environment.
 */
package org.flywaydb.provisioner.snapshots;

import java.nio.file.Path;

import org.flywaydb.comparison.core.ComparisonPerformer;
import org.flywaydb.comparison.core.ComparisonPerformerRegister;
import org.flywaydb.comparison.core.models.sources.DatabaseComparisonSource;
import org.flywaydb.comparison.core.models.sources.SnapshotComparisonSource;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerConfiguration;

class SnapshotApplyOperationFactory {
    /**
     * The snapshot source takes its schema list from the database source, so both sides are
     * compared over the same schemas. The performer is looked up with the context's configuration
     * and throws when no performer fits the pair. The operation itself receives the configuration
     * built for the resolved environment.
     */
    SnapshotApplyOperation createWithConfigCopy(PropertyResolverContext context, ResolvedEnvironment resolvedEnvironment, Path snapshotPath) {
        DatabaseComparisonSource databaseSource = new DatabaseComparisonSource(resolvedEnvironment);
        SnapshotComparisonSource snapshotSource = new SnapshotComparisonSource(snapshotPath, databaseSource.getSchemas());
        ComparisonPerformer comparisonPerformer = ComparisonPerformerRegister.getComparisonPerformerByPairOrThrow(context.getConfiguration(), snapshotSource, databaseSource);
        ClassicConfiguration configCopy = ProvisionerConfiguration.createConfigurationWithEnvironment(context, resolvedEnvironment);
        return new SnapshotApplyOperation(configCopy, databaseSource, snapshotSource, comparisonPerformer);
    }
}
