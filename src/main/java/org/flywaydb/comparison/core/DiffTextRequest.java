/*
 * Input to readDiffText: an artifact path and strings selecting changes.
 */
package org.flywaydb.comparison.core;

import java.nio.file.Path;
import java.util.Collection;

public record DiffTextRequest(Path artifactPath, Collection<String> changes) {
}
