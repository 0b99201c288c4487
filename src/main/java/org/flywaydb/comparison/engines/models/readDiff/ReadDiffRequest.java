/*
 * Names the artifact whose stored comparison should be read back.
 */
package org.flywaydb.comparison.engines.models.readDiff;

public record ReadDiffRequest(String artifact) {
}
