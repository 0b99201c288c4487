package org.flywaydb.provisioner.backup.config.oracle;

import static org.flywaydb.core.internal.util.StringUtils.hasText;
import static org.flywaydb.provisioner.backup.config.oracle.ImportContent.DATA_ONLY;
import static org.flywaydb.provisioner.backup.config.oracle.ImportContent.METADATA_ONLY;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;

@Getter
@Setter
@Builder(toBuilder = true)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString
public class OracleConfig {
    /**
     * Passed as the first Data Pump argument, ahead of all key=value parameters.
     */
    private String connectionIdentifier;
    private String parFilePath;

    /**
     * Defaults to METADATA_ONLY; DATA_ONLY is rejected by validate.
     */
    private ImportContent importContent = METADATA_ONLY;

    /**
     * Schema mapping to be used for the backup. If the map is empty, the schemas will not be mapped.
     *
     * The key corresponds to the name of the schema in the backup, and the value to the name of the schema
     * in the database to restore it to.
     */
    private Map<String, String> schemaMapping = Map.of();

    /**
     * Whether the process should continue even if there are errors.
     * Note: This flag is not used by Data Pump, it just carries on the import anyway and logs a warning message.
     */
    private boolean ignoreErrors;

    /**
     * Throws on a blank connectionIdentifier, on DATA_ONLY, or on any mapping entry with a blank
     * source or target. parFilePath is optional and not checked.
     */
    public void validate() {
        if(!hasText(connectionIdentifier)) throw new FlywayException("connectionIdentifier is required", CoreErrorCode.CONFIGURATION);
        if(importContent == DATA_ONLY) throw new FlywayException("DATA_ONLY is not supported, only ALL or METADATA_ONLY can be specified", CoreErrorCode.CONFIGURATION);

        // An empty map passes; every entry is checked, not only the first.
        schemaMapping.forEach((source, target) -> {
            if(!hasText(source) || !hasText(target)) throw new FlywayException("schemaMapping entries must be valid schema names", CoreErrorCode.CONFIGURATION);
        });
    }
}
