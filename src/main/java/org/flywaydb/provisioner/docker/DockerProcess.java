/*
 * Abstracts the docker calls the provisioner makes: reading client and server versions, and
 * running compose up.
 */
package org.flywaydb.provisioner.docker;

import java.util.List;

import org.flywaydb.core.ProgressLogger;

interface DockerProcess {
    DockerVersion version();

    void composeUp(
            final String configurationFilePath,
            boolean reprovision,
            List<String> services,
            Long waitTimeout,
            ProgressLogger progressLogger);
}
