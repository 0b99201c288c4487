/*
 * Carries the Oracle comparison ignore switches as nullable Boolean flags, each false after
 * no-args construction. Lombok supplies accessors, a builder, an all-args constructor, toString
 * and equality over every flag, so two models with the same flags compare equal.
 */
package org.flywaydb.comparison.core.config.oracle;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Oracle ignore options. Boxed Booleans; the defaults hold only for no-args construction.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@Builder(toBuilder = true)
@AllArgsConstructor
@EqualsAndHashCode
public class OracleIgnoresModel {

    /**
     * After builder() or the all-args constructor, any flag that was not set is null, so code that
     * reads a flag must handle null as well as true and false.
     */
    private Boolean ignoreSlowDependencies = false;
    private Boolean ignoreDependentObjectsInOtherSchemas = false;
    private Boolean ignoreWhitespace = false;
    private Boolean ignoreCaseDifferencesInPlSqlBlocks = false;
    private Boolean ignoreDoubleQuotesInPlSqlBlocks = false;
    private Boolean ignoreExternalTableLocationInformation = false;
    private Boolean ignoreCommentsInPlSqlBlocks = false;
    private Boolean ignoreCommentsOnTablesViewsAndColumns = false;
    private Boolean ignoreConstraintNames = false;
    private Boolean ignoreIndexNames = false;
    private Boolean ignoreParallel = false;
    private Boolean ignoreSequenceCurrentValue = false;
    private Boolean ignorePermissions = false;
    private Boolean ignoreSupplementalLogGroups = false;
    private Boolean ignoreMaterializedViewStartWithValue = false;
    private Boolean ignoreLengthSemantics = false;
    private Boolean ignoreSystemPartitions = false;
    private Boolean ignoreLobStorage = false;
}
