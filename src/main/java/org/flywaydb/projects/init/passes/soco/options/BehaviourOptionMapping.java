/*
 * Overlays Oracle behaviour settings taken from a SerializedOptions object onto an existing
 * OracleBehaviorModel. Each constant pairs a getter that returns a possibly null Boolean with the
 * builder setter that should receive it. apply turns the given model into a builder and walks
 * every constant in declaration order. It passes each non-null value to its setter and then builds
 * the result, so a null option keeps the value from the given model.
 */
package org.flywaydb.projects.init.passes.soco.options;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.AllArgsConstructor;

import org.flywaydb.comparison.core.config.oracle.OracleBehaviorModel;
import org.flywaydb.comparison.core.config.oracle.OracleBehaviorModel.OracleBehaviorModelBuilder;

/**
 * Lombok builds the constructor from the two fields in their declared order, so every constant
 * lists its getter first and its builder setter second.
 */
@AllArgsConstructor
enum BehaviourOptionMapping {
    FORCE_COLUMN_ORDER(
            SerializedOptions::forceColumnOrder,
            OracleBehaviorModelBuilder::forceColumnOrder
    ),
    FORWARDS_SLASH_ONLY(
            SerializedOptions::forwardsSlashOnly,
            OracleBehaviorModelBuilder::useForwardSlash
    ),
    INCLUDE_SET_DEFINE_OFF(
            SerializedOptions::includeSetDefineOff,
            OracleBehaviorModelBuilder::includeSetDefineOff
    ),
    INCLUDE_SET_BLANK_LINES_ON(
            SerializedOptions::includeSetBlankLinesOn,
            OracleBehaviorModelBuilder::includeSetBlankLinesOn
    ),
    INCLUDE_SYSTEM_PERMISSIONS(
            SerializedOptions::includeSystemPermissions,
            OracleBehaviorModelBuilder::includeSystemPermissions
    ),
    INCLUDE_ROLE_PERMISSIONS(
            SerializedOptions::includeRolePermissions,
            OracleBehaviorModelBuilder::includeUserRoles
    ),
    INCLUDE_PROG_UNIT_PERMISSIONS(
            SerializedOptions::includeProgUnitPermissions,
            OracleBehaviorModelBuilder::includeProgramUnitRoles
    ),
    INCLUDE_CROSS_SCHEMA_PERMISSIONS(
            SerializedOptions::includeCrossSchemaPermissions,
            OracleBehaviorModelBuilder::includeCrossSchemaPermissions
    ),
    EXCLUDE_TARGET_SCHEMA_NAME(
            SerializedOptions::excludeTargetSchemaName,
            OracleBehaviorModelBuilder::excludeSchemaNames
    ),
    DETECT_RENAMED_COLUMNS(
            SerializedOptions::detectRenamedColumns,
            OracleBehaviorModelBuilder::detectRenamedColumns
    ),
    PURGE_DROP_TABLE(
            SerializedOptions::purgeDropTable,
            OracleBehaviorModelBuilder::addPurgeClauseToAllTableDrops
    ),
    DO_NOT_COMPILE(
            SerializedOptions::doNotCompile,
            OracleBehaviorModelBuilder::suppressDependentAlterCompile
    ),
    INCLUDE_SET_DEFINE_OFF_TO_SCRIPTER(
            SerializedOptions::includeSetDefineOffToScripter,
            OracleBehaviorModelBuilder::includeSetDefineOffToScripter
    )
    ;

    private final Function<SerializedOptions, Boolean> optionValue;
    /**
     * apply ignores the builder this function returns, so the update depends on the setter
     * changing the builder passed in.
     */
    private final BiFunction<OracleBehaviorModelBuilder, Boolean, OracleBehaviorModelBuilder> modelUpdateFunction;

    // Only options that are set (non-null) override the model's values
    static OracleBehaviorModel apply(final OracleBehaviorModel oracleBehaviorModel, final SerializedOptions serializedOptions) {
        final var builder = oracleBehaviorModel.toBuilder();
        Arrays.stream(values())
                .forEach(mapping -> {
                    // The getter runs twice: once for this null test and once for the value on the
                    // next line, so it must return the same result both times. A null
                    // serializedOptions throws NullPointerException here.
                    if (Optional.ofNullable(mapping.optionValue.apply(serializedOptions)).isPresent()) {
                        // A FALSE value counts as set and overwrites a true in the model; only
                        // null is skipped.
                        mapping.modelUpdateFunction.apply(builder, mapping.optionValue.apply(serializedOptions));
                    }
                });
        return builder.build();
    }
}
