/*
 * Asks for deployment and undo scripts built from an artifact's selected changes and object-detail
 * changes, written to the two paths with the given settings.
 */
package org.flywaydb.comparison.engines.models.generateScripts;

import java.util.Collection;

public record GenerateScriptsRequest(String artifact, Collection<String> changes,
                                     Collection<String> objectDetailsChanges, String destinationScriptPath,
                                     String destinationUndoScriptPath, GenerateScriptsSettings settings) {
}
