/*
 * Pairs an engine request payload with the working directory it runs in.
 */
package org.flywaydb.comparison.engines.models;

public record EngineRequest(Object request,  String workingDirectory) {
}
