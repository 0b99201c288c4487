/*
 * Builds the requests that a SQL Server comparison engine runs: snapshot, compare, read-result,
 * apply, script generation and diff-text requests. Each public method turns its inputs into an
 * engine-specific request and wraps it in an EngineRequest together with a working directory. That
 * directory comes from the Flyway configuration, or from the JVM's current directory when the
 * configuration has none. Comparison sources become source models through a visitor, and snapshot
 * and compare requests also take ComparisonSettings from the Redgate compare plugin registered in
 * the configuration. The three collaborators are fixed at construction, and nothing else is kept
 * between calls.
 */
package org.flywaydb.comparison.engines.requests;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.flywaydb.comparison.core.ApplySettings;
import org.flywaydb.comparison.core.config.RedgateCompareConfigurationExtension;
import org.flywaydb.comparison.core.config.StaticDataTableModel;
import org.flywaydb.comparison.core.models.ComparisonMetadata;
import org.flywaydb.comparison.core.models.sources.ComparisonSource;
import org.flywaydb.comparison.core.models.sources.ComparisonSourceVisitor;
import org.flywaydb.comparison.core.models.sources.SnapshotComparisonSource;
import org.flywaydb.comparison.engines.models.EngineRequest;
import org.flywaydb.comparison.engines.models.apply.ApplyRequest;
import org.flywaydb.comparison.engines.models.comparison.CompareRequest;
import org.flywaydb.comparison.engines.models.comparison.ComparisonSettings;
import org.flywaydb.comparison.engines.models.comparison.ConfiguredStaticDataTable;
import org.flywaydb.comparison.engines.models.comparison.sqlserver.SqlServerObjectTypes;
import org.flywaydb.comparison.engines.models.diffText.ReadDiffTextRequest;
import org.flywaydb.comparison.engines.models.generateScripts.GenerateScriptsRequest;
import org.flywaydb.comparison.engines.models.generateScripts.GenerateScriptsSettings;
import org.flywaydb.comparison.engines.models.readDiff.ReadDiffRequest;
import org.flywaydb.comparison.engines.models.snapshot.SnapshotRequest;
import org.flywaydb.comparison.engines.models.sources.ComparisonSourceModel;
import org.flywaydb.core.api.configuration.Configuration;

public class SqlServerComparisonRequestFactory implements ComparisonRequestFactory {

    private final ComparisonSourceVisitor<? extends ComparisonSourceModel> comparisonSourceConverter;
    private final SchemaMappingProvider schemaMappingProvider;
    private final FilterExpressionProvider filterExpressionProvider;

    /**
     * Wires the default collaborators and delegates to the package-private constructor. The filter
     * provider is built from the SQL Server map of Flyway object types to engine object types.
     */
    public SqlServerComparisonRequestFactory() {
        this(
            new ComparisonSourceConverter(),
            new SchemaMappingProvider(),
            new FilterExpressionProvider(SqlServerObjectTypes.flywayToEngineMap())
        );
    }

    /**
     * Lets code in the same package supply its own source converter, schema mapping provider and
     * filter provider instead of the defaults.
     */
    SqlServerComparisonRequestFactory(
        ComparisonSourceVisitor<? extends ComparisonSourceModel> comparisonSourceConverter,
        SchemaMappingProvider schemaMappingProvider,
        FilterExpressionProvider filterExpressionProvider
    ) {
        this.comparisonSourceConverter = comparisonSourceConverter;
        this.schemaMappingProvider = schemaMappingProvider;
        this.filterExpressionProvider = filterExpressionProvider;
    }

    @Override
    public EngineRequest createSnapshotRequest(Configuration config, ComparisonSource source, Path output) {
        // With no second source to borrow schemas from, the only fallback offered through
        // orSchemas is an empty list.
        ComparisonSourceModel sourceModel =
            source.visit(comparisonSourceConverter).orSchemas(List.of());

        // getComparisonSettings reads this plugin without a null check, so the compare extension
        // must be registered in the configuration.
        RedgateCompareConfigurationExtension compareConfig =
            config.getPluginRegister().getPlugin(RedgateCompareConfigurationExtension.class);

        // The same source is passed as both sides. Static data tables are therefore dropped
        // exactly when this source is a snapshot.
        ComparisonSettings comparisonSettings =
            getComparisonSettings(source, source, compareConfig);

        SnapshotRequest snapshotRequest = new SnapshotRequest(output.toString(), sourceModel, comparisonSettings);
        return new EngineRequest(snapshotRequest, getWorkingDirectory(config));
    }

    @Override
    public EngineRequest createCompareRequest(
        Configuration config,
        ComparisonSource from,
        ComparisonSource to,
        Path artifactPath,
        boolean fetchDiffText,
        boolean includeInternalObjects,
        ComparisonMetadata metadata
    ) {
        // Each side first offers the other side's schemas through orSchemas, then an empty list.
        // This lets a side that names no schemas take them from its counterpart.
        ComparisonSourceModel fromModel =
            from.visit(comparisonSourceConverter).orSchemas(to.getSchemas()).orSchemas(List.of());

        ComparisonSourceModel toModel =
            to.visit(comparisonSourceConverter).orSchemas(from.getSchemas()).orSchemas(List.of());

        RedgateCompareConfigurationExtension compareConfig =
            config.getPluginRegister().getPlugin(RedgateCompareConfigurationExtension.class);

        ComparisonSettings comparisonSettings =
            getComparisonSettings(from, to, compareConfig);

        // The project id from the modern configuration is sent with the comparison.
        String projectId = config.getModernConfig().getId();

        // The schema mapping is built from the resolved models, so it sees any borrowed schemas.
        // When includeInternalObjects is true, an empty filter list is sent and the configured
        // filter expressions are skipped.
        CompareRequest request = new CompareRequest(
            projectId,
            fromModel,
            toModel,
            schemaMappingProvider.getMapping(compareConfig, fromModel, toModel),
            includeInternalObjects ? List.of() : filterExpressionProvider.getFilterExpressions(config),
            artifactPath.toString(),
            comparisonSettings,
            fetchDiffText,
            metadata
        );

        return new EngineRequest(request, getWorkingDirectory(config));
    }

    @Override
    public EngineRequest createReadResultRequest(Configuration config, Path artifactPath) {
        // Reading back a stored comparison result needs only the artifact path.
        return new EngineRequest(new ReadDiffRequest(artifactPath.toString()), getWorkingDirectory(config));
    }

    @Override
    public EngineRequest createApplyRequest(
        Configuration config,
        Path diffPath,
        ComparisonSource target,
        Collection<String> changes,
        boolean dryRun,
        ApplySettings settings
    ) {
        // An apply has a single target, so the only schema fallback is an empty list.
        ComparisonSourceModel targetModel =
            target.visit(comparisonSourceConverter).orSchemas(List.of());

        ApplyRequest applyRequest =
            new ApplyRequest(diffPath.toString(), changes, targetModel, dryRun, settings);

        return new EngineRequest(applyRequest, getWorkingDirectory(config));
    }

    @Override
    public EngineRequest createGenerateScriptsRequest(
        Configuration config,
        Path artifactPath,
        Collection<String> changes,
        Path destinationScriptPath,
        Path destinationUndoScriptPath
    ) {
        // List.copyOf makes a fixed copy of the chosen changes, and it throws if the collection or
        // any element is null. The object-detail list stays empty here, which is the reverse of
        // the repeatable-scripts request. A missing destination path is passed on as null instead
        // of failing on toString. The script encoding is the configured encoding's name.
        var generateRequest = new GenerateScriptsRequest(
            artifactPath.toString(),
            List.copyOf(changes),
            List.of(),
            Optional.ofNullable(destinationScriptPath).map(Path::toString).orElse(null),
            Optional.ofNullable(destinationUndoScriptPath).map(Path::toString).orElse(null),
            new GenerateScriptsSettings(config.getEncoding().name(), null)
        );
        return new EngineRequest(generateRequest, getWorkingDirectory(config));
    }

    @Override
    public EngineRequest createGenerateRepeatableScriptsRequest(
        Configuration config,
        Path artifactPath,
        Collection<String> objectDetailsChanges
    ) {
        // Only object-detail changes are sent here, with no regular changes and no destination
        // paths. This mirrors the script request above.
        var generateRequest = new GenerateScriptsRequest(
            artifactPath.toString(),
            List.of(),
            objectDetailsChanges,
            null,
            null,
            new GenerateScriptsSettings(config.getEncoding().name(), null)
        );

        return new EngineRequest(generateRequest, getWorkingDirectory(config));
    }

    @Override
    public EngineRequest createReadDiffTextRequest(Configuration config, Path artifactPath, Collection<String> changes) {
        // Only the artifact path and the chosen changes are passed; the third field is left null.
        return new EngineRequest(
            new ReadDiffTextRequest(artifactPath.toString(), changes, null),
            getWorkingDirectory(config)
        );
    }

    /**
     * Every request carries this directory. When the configuration sets none, the user.dir system
     * property is used instead.
     */
    private static String getWorkingDirectory(Configuration config) {
        String workingDirectory = config.getWorkingDirectory();

        if (workingDirectory == null) {
            return System.getProperty("user.dir");
        }

        return workingDirectory;
    }

    /**
     * The static data rule uses both sides. For example, a database compared with a snapshot
     * yields an empty table list, and two non-snapshot sources yield the configured tables.
     */
    private static ComparisonSettings getComparisonSettings(
        ComparisonSource from,
        ComparisonSource to,
        RedgateCompareConfigurationExtension compareConfig
    ) {
        // Static data tables are not used when either side is a snapshot
        List<StaticDataTableModel> staticDataTables =
            (from instanceof SnapshotComparisonSource || to instanceof SnapshotComparisonSource) ?
            List.of() :
            compareConfig.getStaticDataTables();

        // Each configured static data table is wrapped in a ConfiguredStaticDataTable. The filter
        // file, schema model format and SQL Server options are copied straight from the plugin,
        // and the last field is left null.
        return new ComparisonSettings(
            compareConfig.getFilterFile(),
            compareConfig.getSchemaModelFormat(),
            staticDataTables.stream().map(ConfiguredStaticDataTable::new).toList(),
            compareConfig.getSqlserver(),
            null
        );
    }
}
