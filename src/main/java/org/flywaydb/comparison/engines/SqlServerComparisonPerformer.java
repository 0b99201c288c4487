/*
 * SQL Server flavour of the shared comparison performer. It wires a process runner, a SQL Server
 * request factory and the executable locator into the base class. It also supplies the SQL Server
 * specifics the base class asks for: which sources it can handle, how engine object types map to
 * Flyway's, and which entries make up an artifact.
 */
package org.flywaydb.comparison.engines;

import java.util.Collection;
import java.util.List;

import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.comparison.engines.models.comparison.sqlserver.SqlServerObjectTypes;
import org.flywaydb.comparison.engines.requests.ComparisonRequestFactory;
import org.flywaydb.comparison.engines.requests.SqlServerComparisonRequestFactory;
import org.flywaydb.core.api.configuration.Configuration;

public class SqlServerComparisonPerformer extends FlywayComparisonPerformer{
    public SqlServerComparisonPerformer() {
        this(new CompareProcessRunner(), new SqlServerComparisonRequestFactory(), new SqlServerCommandLineLocator());
    }

    /**
     * Package-private constructor that lets code in this package pass its own runner, factory and
     * locator.
     */
    SqlServerComparisonPerformer(CompareProcessRunner compareProcessRunner,
                                 ComparisonRequestFactory requestFactory,
                                 CommandLineLocator commandLineLocator) {
        super(compareProcessRunner, requestFactory, commandLineLocator);
    }

    /**
     * The source calls back the visitor overload for its own kind, so each source type gets its
     * own rule.
     */
    public boolean handlesComparisonSource(Configuration config, ComparisonSource source) {
        return source.visit(new SqlServerHandlesComparisonSourceVisitor());
    }

    @Override
    protected DifferenceConverter createDifferenceConverter(boolean includeDefinitions){
        return new DifferenceConverter(includeDefinitions, SqlServerObjectTypes.engineToFlywayMap());
    }

    @Override
    Collection<String> artifactEntries() {
        return List.of("source.snp", "target.snp", "comparison.json");
    }
}
