/*
 * Names an artifact, the change identifiers whose diff text to read, and a nullable dependency
 * flag.
 */
package org.flywaydb.comparison.engines.models.diffText;

import java.util.Collection;

public record ReadDiffTextRequest(String artifact, Collection<String> changes, Boolean includeDependencies) {
}
