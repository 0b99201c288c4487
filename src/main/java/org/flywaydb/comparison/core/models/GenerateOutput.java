package org.flywaydb.comparison.core.models;

/**
 * Holds the version script together with its matching undo script.
 */
public record GenerateOutput(GenerateScript versionScript, GenerateScript undoScript) {

}
