package org.flywaydb.comparison.core.config.oracle;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Model class containing all Oracle-specific options.
 * 
 * Oracle-specific options include:
 * - Behavior
 * - Ignores
 * - Storage
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
public class OracleOptions {
    
    /**
     * Oracle behavior options
     */
    private OracleBehaviorModel behavior = new OracleBehaviorModel();
    
    /**
     * Oracle ignore options
     */
    private OracleIgnoresModel ignores = new OracleIgnoresModel();
    
    /**
     * Oracle storage options
     */
    private OracleStorageModel storage = new OracleStorageModel();
}
