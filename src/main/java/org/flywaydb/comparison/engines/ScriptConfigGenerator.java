/*
 * Writes a per-script config file that turns off transactional execution when a selected change is
 * named by a transaction-incompatible warning. generateScriptConfigIfNecessary first asks
 * areObjectsAffected whether any such warning names one of the change ids. If so, it writes a TOML
 * or a properties-style file beside the script, depending on an environment variable. It returns
 * that file's path, or null when no file was needed.
 */
package org.flywaydb.comparison.engines;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.flywaydb.comparison.core.models.CompareWarning;
import org.flywaydb.comparison.engines.models.apply.ComparisonWarning;
import org.flywaydb.core.api.FlywayException;

@NoArgsConstructor (access = AccessLevel.PRIVATE)
class ScriptConfigGenerator{
    static Path generateScriptConfigIfNecessary(Path scriptPath, Collection<String> changes, Collection<ComparisonWarning> warnings) {
        // Empty changes short-circuit before any warning is scanned; e.g. changes [a, b] with a
        // TransactionIncompatible warning naming b gives true.
        if(!changes.isEmpty() && areObjectsAffected(changes, warnings)) {
            try{
                // Only whether the variable is set matters, not its value.
                if(System.getenv("FLYWAY_DESKTOP_SCRIPT_CONFIG_TOML") != null){
                    // For script V1.sql the sibling file is V1.sql.toml in the same folder, and an
                    // existing file there is overwritten.
                    Path confPath =  scriptPath.resolveSibling(scriptPath.getFileName() + ".toml");
                    Files.writeString(confPath,"[flyway]\nexecuteInTransaction = false\n");
                    return confPath;
                } else {
                    Path confPath = scriptPath.resolveSibling(scriptPath.getFileName() + ".conf");
                    Files.writeString(confPath,"executeInTransaction=false");
                    return confPath;
                }
            }catch (IOException e) {
                // Write failures become an unchecked FlywayException with the IOException kept as
                // cause.
                throw new FlywayException("Failed to write script config file", e);
            }
        }
        // Null means no config was written, so callers must check for it.
        return null;
    }

    private static boolean areObjectsAffected(Collection<String> changes, Collection<ComparisonWarning> warnings) {
        // Warnings of other types are ignored, and a null affectedObjects list counts as empty
        // rather than failing.
        Stream<String> transactionWarnings = warnings.stream()
                .filter(w -> w.getWarningType() == CompareWarning.WarningType.TRANSACTION_INCOMPATIBLE)
                .flatMap(w -> Optional.ofNullable(w.affectedObjects()).orElseGet(List::of).stream())
                .map(ComparisonWarning.WarningObject::id);
        // Changes go into a set so each affected id is a quick lookup; anyMatch stops at the first
        // hit.
        HashSet<String> set = new HashSet<>(changes);
        return transactionWarnings.anyMatch(set::contains);
    }
}
