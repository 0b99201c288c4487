/*
 * Tests the terraform provisioner's apply step by running the terraform found on PATH against a
 * configuration written into a temporary working directory. settings.toml sets the configuration
 * directory, one target and two variables. The tests read the Progress lines to see the variables
 * passed, the plan for the target and the apply summary. They also check that a failed run's
 * collected messages reach the exception.
 */
package org.flywaydb.provisioner.terraform;

import static org.flywaydb.provisioner.ProvisionerTesting.context;
import static org.flywaydb.provisioner.ProvisionerTesting.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.provisioner.ProvisionerTesting.Progress;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The terraform provisioner's steps below its licence check, against the terraform in stubs/bin. */
class TerraformEnvironmentProvisionerTest {
    @TempDir
    Path dir;

    private ClassicConfiguration environment() throws Exception {
        // Created even for the failure test, which leaves it without any .tf file.
        Files.createDirectories(dir.resolve("tf"));
        Files.writeString(dir.resolve("settings.toml"), """
                [environments.i8]
                url = "jdbc:postgresql://127.0.0.1:5432/test"
                provisioner = "terraform"

                [environments.i8.resolvers.terraform]
                configurationDirectory = "tf"
                targets = ["terraform_data.db"]
                variables = ["region=eu", "size=2"]
                """);
        return TestDatabases.configure("workingDirectory=" + dir, "environment=i8");
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "false|create |0",
            "true |replace|1"})
    void applyPassesVariablesAndOnReprovisionReplacesTargets(boolean reprovision, String plan, int destroyed) throws Exception {
        ClassicConfiguration config = environment();
        // size defaults to 1, so the expected 2 shows that the value from settings overrode the
        // default.
        Files.writeString(dir.resolve("tf/main.tf"), """
                variable "region" {
                }
                variable "size" {
                  default = 1
                }
                resource "terraform_data" "db" {
                  input = var.region
                }
                """);
        Progress progress = new Progress();

        step(new TerraformEnvironmentProvisioner(), "terraformApply", context(config), reprovision, progress);

        // subList(1, 5) skips the first line and takes the four after it: both variables, the plan
        // line and the plan summary.
        assertEquals(List.of("var.region: set to \"eu\" from the command line", "var.size: set to \"2\" from the command line",
                             "terraform_data.db: Plan to " + plan,
                             "Plan: 1 to add, 0 to change, " + destroyed + " to destroy."),
                     progress.lines.subList(1, 5));
        // The apply summary is the last line, with a destroyed count matching the plan.
        assertEquals("Apply complete! Resources: 1 added, 0 changed, " + destroyed + " destroyed.",
                     progress.lines.get(progress.lines.size() - 1));
    }

    @Test
    void directoryWithoutConfigurationIsAnErrorWithTheCollectedMessages() throws Exception {
        ClassicConfiguration config = environment();

        FlywayException e = assertThrows(FlywayException.class,
                () -> step(new TerraformEnvironmentProvisioner(), "terraformApply", context(config), false, new Progress()));
        // The message joins the exit code with the error terraform printed.
        assertEquals("Error running terraform apply (code 1): Error: No configuration files", e.getMessage());
    }
}
