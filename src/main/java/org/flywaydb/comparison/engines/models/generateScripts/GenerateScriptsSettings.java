/*
 * Script options giving the text encoding and a nullable dependency flag.
 */
package org.flywaydb.comparison.engines.models.generateScripts;

public record GenerateScriptsSettings(String encoding, Boolean includeDependencies) {
}
