/*
 * Overlays the Oracle ignore flags from a SerializedOptions object onto a copy of an
 * OracleIgnoresModel. Each constant binds one Boolean getter to one ignore setter on the builder.
 * apply runs through all constants in declaration order, forwards only non-null values and then
 * builds the result.
 */
package org.flywaydb.projects.init.passes.soco.options;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.AllArgsConstructor;

import org.flywaydb.comparison.core.config.oracle.OracleIgnoresModel;
import org.flywaydb.comparison.core.config.oracle.OracleIgnoresModel.OracleIgnoresModelBuilder;

/**
 * Constructor arguments follow the field order: the getter comes first and the builder setter
 * second.
 */
@AllArgsConstructor
enum IgnoreOptionMapping {
    /**
     * The fastDependencies value goes to ignoreSlowDependencies without negation, so true in the
     * options sets that flag to true.
     */
    FAST_DEPENDENCIES(
            SerializedOptions::fastDependencies,
            OracleIgnoresModelBuilder::ignoreSlowDependencies
    ),
    IGNORE_CROSS_SCHEMA_DEPENDENCIES(
            SerializedOptions::ignoreCrossSchemaDependencies,
            OracleIgnoresModelBuilder::ignoreDependentObjectsInOtherSchemas
    ),
    IGNORE_WHITESPACE(
            SerializedOptions::ignoreWhitespace,
            OracleIgnoresModelBuilder::ignoreWhitespace
    ),
    IGNORE_CASE(
            SerializedOptions::ignoreCase,
            OracleIgnoresModelBuilder::ignoreCaseDifferencesInPlSqlBlocks
    ),
    IGNORE_DOUBLE_QUOTES(
            SerializedOptions::ignoreDoubleQuotes,
            OracleIgnoresModelBuilder::ignoreDoubleQuotesInPlSqlBlocks
    ),
    IGNORE_EXTERNAL_TABLE_LOCATION(
            SerializedOptions::ignoreExternalTableLocation,
            OracleIgnoresModelBuilder::ignoreExternalTableLocationInformation
    ),
    IGNORE_SQL_COMMENTS(
            SerializedOptions::ignoreSQLComments,
            OracleIgnoresModelBuilder::ignoreCommentsInPlSqlBlocks
    ),
    IGNORE_OBJECT_COMMENTS(
            SerializedOptions::ignoreObjectComments,
            OracleIgnoresModelBuilder::ignoreCommentsOnTablesViewsAndColumns
    ),
    IGNORE_CONSTRAINT_NAMES(
            SerializedOptions::ignoreConstraintNames,
            OracleIgnoresModelBuilder::ignoreConstraintNames
    ),
    /**
     * This option reaches only the builder's ignoreIndexNames setter.
     */
    IGNORE_OBJECT_NAMES(
            SerializedOptions::ignoreObjectNames,
            OracleIgnoresModelBuilder::ignoreIndexNames
    ),
    IGNORE_PARALLEL(
            SerializedOptions::ignoreParallel,
            OracleIgnoresModelBuilder::ignoreParallel
    ),
    IGNORE_SEQUENCE_CURRENT_VALUE(
            SerializedOptions::ignoreSequenceCurrentValue,
            OracleIgnoresModelBuilder::ignoreSequenceCurrentValue
    ),
    IGNORE_PERMISSIONS(
            SerializedOptions::ignorePermissions,
            OracleIgnoresModelBuilder::ignorePermissions
    ),
    IGNORE_SUPPLEMENTAL_LOG_GROUPS(
            SerializedOptions::ignoreSupplementalLogGroups,
            OracleIgnoresModelBuilder::ignoreSupplementalLogGroups
    ),
    IGNORE_MVIEW_START_WITH_VALUE(
            SerializedOptions::ignoreMviewStartWithValue,
            OracleIgnoresModelBuilder::ignoreMaterializedViewStartWithValue
    ),
    IGNORE_LENGTH_SEMANTICS(
            SerializedOptions::ignoreLengthSemantics,
            OracleIgnoresModelBuilder::ignoreLengthSemantics
    ),
    IGNORE_SYSTEM_PARTITIONS(
            SerializedOptions::ignoreSystemPartitions,
            OracleIgnoresModelBuilder::ignoreSystemPartitions
    ),
    IGNORE_LOB_STORAGE(
            SerializedOptions::ignoreLobStorage,
            OracleIgnoresModelBuilder::ignoreLobStorage
    ),
    ;

    private final Function<SerializedOptions, Boolean> optionValue;
    /**
     * apply discards the builder this returns, so the setter must act on the builder it receives.
     */
    private final BiFunction<OracleIgnoresModelBuilder, Boolean, OracleIgnoresModelBuilder> modelUpdateFunction;

    // Only options that are set (non-null) override the model's values
    static OracleIgnoresModel apply(final OracleIgnoresModel oracleIgnoresModel, final SerializedOptions serializedOptions) {
        // Starting from toBuilder carries over every value of the given model, so when all options
        // are null the built model has the input's values.
        final var builder = oracleIgnoresModel.toBuilder();

        // Every constant calls a different setter, so visiting them in declaration order lets no
        // option here overwrite another.
        Arrays.stream(values())
                .forEach(mapping -> {
                    // Boolean.FALSE counts as set: ignoreCase false over a model whose case flag
                    // is true gives false. Only null leaves the model value in place, and a null
                    // serializedOptions fails with NullPointerException.
                    if (Optional.ofNullable(mapping.optionValue.apply(serializedOptions)).isPresent()) {
                        mapping.modelUpdateFunction.apply(builder, mapping.optionValue.apply(serializedOptions));
                    }
                });
        return builder.build();
    }
}
