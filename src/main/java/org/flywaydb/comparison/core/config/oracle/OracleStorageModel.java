/*
 * Holds Boolean switches, one per Oracle storage attribute plus an all-storage switch, with
 * Lombok-generated accessors, equality and builders.
 */
package org.flywaydb.comparison.core.config.oracle;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public class OracleStorageModel {

    /**
     * These are boxed Booleans, so a setter or the all-args constructor can store null, while the
     * no-args constructor starts every flag at false.
     */
    private Boolean includeAllStorage = false;
    private Boolean includeStorageCompression = false;
    private Boolean includeStorageDeferredSegments = false;
    private Boolean includeStorageExtents = false;
    private Boolean includeStorageIlmPolicies = false;
    private Boolean includeStorageIniTrans = false;
    private Boolean includeStorageLobsAndVarrays = false;
    private Boolean includeStorageLogging = false;
    private Boolean includeStoragePartitioning = false;
    private Boolean includeStoragePctFree = false;
    private Boolean includeStorageTablespace = false;
}
