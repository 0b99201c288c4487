/*
 * Oracle specialisation of the engine-backed performer. It wires the Oracle request factory and
 * binary locator, decides through a visitor which comparison sources it can read, maps engine
 * object types with the Oracle table, and recognises its artifacts by three zip entries.
 */
package org.flywaydb.comparison.engines;

import java.util.Collection;
import java.util.List;

import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.comparison.engines.models.comparison.oracle.OracleObjectTypes;
import org.flywaydb.comparison.engines.requests.ComparisonRequestFactory;
import org.flywaydb.comparison.engines.requests.OracleComparisonRequestFactory;
import org.flywaydb.core.api.configuration.Configuration;

/**
 * Comparison performer for Oracle. It is pointed toward the flyway-comparison-oracle executable.
 */
public class OracleComparisonPerformer extends FlywayComparisonPerformer {

    /**
     * Default wiring: a new process runner, the Oracle request factory and the Oracle binary
     * locator.
     */
    public OracleComparisonPerformer() {
        super(
            new CompareProcessRunner(),
            new OracleComparisonRequestFactory(),
            new OracleCommandLineLocator()
        );
    }

    /**
     * Lets the three collaborators be supplied directly instead of created with defaults.
     */
    OracleComparisonPerformer(
        CompareProcessRunner compareProcessRunner,
        ComparisonRequestFactory requestFactory,
        CommandLineLocator commandLineLocator
    ) {
        super(compareProcessRunner, requestFactory, commandLineLocator);
    }

    @Override
    public boolean handlesComparisonSource(Configuration config, ComparisonSource source) {
        // A fresh visitor per call; the configuration argument plays no part in the decision.
        return source.visit(new OracleHandlesComparisonSourceVisitor());
    }

    @Override
    protected DifferenceConverter createDifferenceConverter(boolean includeDefinitions) {
        // Engine object-type names are renamed through the Oracle map; unmapped names pass through
        // unchanged.
        return new DifferenceConverter(includeDefinitions, OracleObjectTypes.engineToFlywayMap());
    }

    @Override
    Collection<String> artifactEntries() {
        // An artifact counts as Oracle only if the zip contains all three entries.
        return List.of(
            "source.onp",
            "target.onp",
            "comparison.json"
        );
    }
}
