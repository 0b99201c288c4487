/* Stand-in for the host program's API: the telemetry ids (none here: no telemetry is sent). */
package org.flywaydb.core;

public record FlywayTelemetryProperties(String userId, String sessionId, String operationId) {
}
