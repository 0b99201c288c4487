/*
 * A log line from the engine: its type, its text and an optional progress value.
 */
package org.flywaydb.comparison.engines.models;

public record LogMessage (String type, String message, Integer progress){}
