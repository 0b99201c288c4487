/*
 * Carries Oracle comparison and scripting options as boxed Boolean flags, with Lombok-generated
 * accessors, builder and constructors. Equality and toString cover every flag, so two models are
 * equal only when all flags match.
 */
package org.flywaydb.comparison.core.config.oracle;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
@Builder(toBuilder = true)
@AllArgsConstructor
@EqualsAndHashCode
public class OracleBehaviorModel {

    /**
     * Boxed Booleans can hold null as well as true or false; the no-argument constructor starts
     * each flag at the default written here.
     */
    private Boolean forceColumnOrder = false;
    private Boolean useForwardSlash = false;
    private Boolean includeSetDefineOff = true;
    private Boolean includeSetBlankLinesOn = false;
    private Boolean includeSystemPermissions = false;
    private Boolean includeUserRoles = false;
    private Boolean includeProgramUnitRoles = false;
    private Boolean includeCrossSchemaPermissions = true;
    private Boolean excludeSchemaNames = false;
    private Boolean detectRenamedColumns = true;

    // Whether a `PURGE` clause is added to all table drops.
    private Boolean addPurgeClauseToAllTableDrops = false;

    // Controls whether object alter compile statements are added for dependent objects
    private Boolean suppressDependentAlterCompile = false;

    private Boolean includeSetDefineOffToScripter = true;

}
