/*
 * Immutable pair of docker client and server version strings.
 */
package org.flywaydb.provisioner.docker;

public record DockerVersion(String clientVersion, String serverVersion) {
}
