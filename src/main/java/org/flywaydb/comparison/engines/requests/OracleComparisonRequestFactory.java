/*
 * Builds Oracle engine requests by converting core sources into engine models, filling empty
 * schema lists, and gathering compare settings from the Redgate compare plugin configuration. Each
 * method wraps its payload in an EngineRequest with the configured working directory, or the JVM's
 * user.dir when none is set. Compare requests also get a schema mapping from
 * SchemaMappingProvider, plus filter expressions built for Oracle object types unless internal
 * objects are included.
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
import org.flywaydb.comparison.engines.models.comparison.oracle.OracleObjectTypes;
import org.flywaydb.comparison.engines.models.diffText.ReadDiffTextRequest;
import org.flywaydb.comparison.engines.models.generateScripts.GenerateScriptsRequest;
import org.flywaydb.comparison.engines.models.generateScripts.GenerateScriptsSettings;
import org.flywaydb.comparison.engines.models.readDiff.ReadDiffRequest;
import org.flywaydb.comparison.engines.models.snapshot.SnapshotRequest;
import org.flywaydb.comparison.engines.models.sources.ComparisonSourceModel;
import org.flywaydb.core.api.configuration.Configuration;

/**
 * Oracle specific implementation for creating comparison engine requests
 */
public class OracleComparisonRequestFactory implements ComparisonRequestFactory {
    /**
     * Visitor that maps core sources to engine models; each result from it is passed through
     * orSchemas before use.
     */
    private final ComparisonSourceVisitor<? extends ComparisonSourceModel> comparisonSourceConverter;
    private final SchemaMappingProvider schemaMappingProvider;
    private final FilterExpressionProvider filterExpressionProvider;

    /**
     * Default wiring: the package's converter and mapping provider, plus a filter provider keyed
     * by the Oracle object-type map.
     */
    public OracleComparisonRequestFactory() {
        this(new ComparisonSourceConverter(),
            new SchemaMappingProvider(),
            new FilterExpressionProvider(OracleObjectTypes.flywayToEngineMap()));
    }

    /**
     * Package-private constructor that lets the three collaborators be supplied directly.
     */
    OracleComparisonRequestFactory(
        ComparisonSourceVisitor<? extends ComparisonSourceModel> comparisonSourceConverter,
        SchemaMappingProvider schemaMappingProvider,
        FilterExpressionProvider filterExpressionProvider) {
        this.comparisonSourceConverter = comparisonSourceConverter;
        this.schemaMappingProvider = schemaMappingProvider;
        this.filterExpressionProvider = filterExpressionProvider;
    }

    @Override
    public EngineRequest createSnapshotRequest(Configuration config, ComparisonSource source, Path output) {
        // orSchemas(List.of()) turns a null schema list into an empty one and leaves a set list
        // untouched. The same source is passed as both sides of getComparisonSettings, so a
        // snapshot source here yields no static data tables.
        final ComparisonSourceModel sourceModel = source.visit(comparisonSourceConverter).orSchemas(List.of());
        final RedgateCompareConfigurationExtension compareConfig = config.getPluginRegister().getPlugin(RedgateCompareConfigurationExtension.class);
        final ComparisonSettings comparisonSettings = getComparisonSettings(source, source, compareConfig);
        final SnapshotRequest snapshotRequest = new SnapshotRequest(output.toString(), sourceModel, comparisonSettings);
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
        // Each side borrows the other's schemas when its own are null or empty, and the final
        // orSchemas(List.of()) makes the list non-null. Example: from has no schemas and
        // to.getSchemas() returns [HR, SALES]; fromModel gets [HR, SALES], so the mapping pairs
        // HR->HR and SALES->SALES.
        final ComparisonSourceModel fromModel = from.visit(comparisonSourceConverter).orSchemas(to.getSchemas()).orSchemas(List.of());
        // The fallback reads from.getSchemas() on the raw source, not fromModel, so a schema list
        // borrowed by the from side is not handed back here.
        final ComparisonSourceModel toModel = to.visit(comparisonSourceConverter).orSchemas(from.getSchemas()).orSchemas(List.of());
        final RedgateCompareConfigurationExtension compareConfig = config.getPluginRegister().getPlugin(RedgateCompareConfigurationExtension.class);
        final ComparisonSettings comparisonSettings = getComparisonSettings(from, to, compareConfig);
        // The project id comes from the modern configuration and travels with the compare request.
        final String projectId = config.getModernConfig().getId();
        // The mapping is resolved only after both models have non-null schemas, which
        // SchemaMappingProvider's size checks rely on. With includeInternalObjects set, an empty
        // filter list is sent.
        final CompareRequest request = new CompareRequest(
            projectId,
            fromModel,
            toModel,
            schemaMappingProvider.getMapping(compareConfig, fromModel, toModel),
            includeInternalObjects ? List.of() : filterExpressionProvider.getFilterExpressions(config),
            artifactPath.toString(),
            comparisonSettings,
            fetchDiffText,
            metadata);
        return new EngineRequest(request, getWorkingDirectory(config));
    }

    @Override
    public EngineRequest createApplyRequest(
        Configuration config,
        Path diffPath,
        ComparisonSource target,
        Collection<String> changes,
        boolean dryRun,
        ApplySettings applySettings) {
        // Target schemas default to an empty list; change ids, the dry-run flag and the apply
        // settings go to the engine unchanged.
        final ComparisonSourceModel targetModel = target.visit(comparisonSourceConverter).orSchemas(List.of());
        final ApplyRequest applyRequest = new ApplyRequest(diffPath.toString(), changes, targetModel, dryRun, applySettings);
        return new EngineRequest(applyRequest, getWorkingDirectory(config));
    }

    @Override
    public EngineRequest createGenerateScriptsRequest(
        Configuration config,
        Path artifactPath,
        Collection<String> changes,
        Path scriptsPath,
        Path undoScriptsPath
    ) {
        // Only change ids are used; repeatable object-detail changes stay empty. Either path
        // may be null and is then sent as null rather than dereferenced.
        final GenerateScriptsRequest generateScriptsRequest = new GenerateScriptsRequest(
            artifactPath.toString(),
            changes,
            List.of(),
            Optional.ofNullable(scriptsPath).map(Path::toString).orElse(null),
            Optional.ofNullable(undoScriptsPath).map(Path::toString).orElse(null),
            new GenerateScriptsSettings(
                config.getEncoding().name(),
                null
            )
        );
        return new EngineRequest(generateScriptsRequest, getWorkingDirectory(config));
    }

    @Override
    public EngineRequest createGenerateRepeatableScriptsRequest(
        Configuration config,
        Path artifactPath,
        Collection<String> objectDetailsChanges
    ) {
        // Inverse of the generate-scripts request: no change ids, only object-detail changes, and
        // no script or undo paths, with the encoding name taken from the Flyway configuration.
        final GenerateScriptsRequest generateRequest = new GenerateScriptsRequest(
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
    public EngineRequest createReadResultRequest(Configuration config, Path artifactPath) {
        // Reading a result needs only the artifact path.
        return new EngineRequest(new ReadDiffRequest(artifactPath.toString()), getWorkingDirectory(config));
    }

    @Override
    public EngineRequest createReadDiffTextRequest(Configuration config, Path artifactPath, Collection<String> changes) {
        // Diff text is requested for the given change ids, with the third field left null.
        return new EngineRequest(new ReadDiffTextRequest(artifactPath.toString(), changes, null), getWorkingDirectory(config));
    }

    /**
     * A configured working directory is used as is; otherwise the current JVM's user.dir system
     * property is returned.
     */
    private static String getWorkingDirectory(Configuration config) {
        final String workingDirectory = config.getWorkingDirectory();
        if (workingDirectory == null) {
            return System.getProperty("user.dir");
        }
        return workingDirectory;
    }

    /**
     * Settings shared by snapshot and compare requests: filter file, schema model format and
     * Oracle options are taken from the plugin configuration, and each static data table model is
     * wrapped as a ConfiguredStaticDataTable.
     */
    private static ComparisonSettings getComparisonSettings(ComparisonSource from, ComparisonSource to, RedgateCompareConfigurationExtension compareConfig) {
        // Static data tables are only passed on when neither side is a snapshot
        List<StaticDataTableModel> staticDataTables = from instanceof SnapshotComparisonSource || to instanceof SnapshotComparisonSource ? List.of() : compareConfig.getStaticDataTables();
        return new ComparisonSettings(
            compareConfig.getFilterFile(),
            compareConfig.getSchemaModelFormat(),
            staticDataTables.stream().map(ConfiguredStaticDataTable::new).toList(),
            null,
            compareConfig.getOracle()
        );
    }
}
