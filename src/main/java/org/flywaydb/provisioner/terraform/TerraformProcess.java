/*
 * Runs terraform apply for the provisioner, which can swap in another implementation.
 */
package org.flywaydb.provisioner.terraform;

import java.nio.file.Path;
import java.util.List;

import org.flywaydb.core.ProgressLogger;

interface TerraformProcess {
    void apply(Path configDir, List<String> replace, List<String> variables, ProgressLogger progress);
}
