package org.flywaydb.provisioner.snapshots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContextImpl;
import org.flywaydb.testing.TestDatabases;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SnapshotProvisionerTest {

    /** The settings check the provisioner runs on environments.<env>.resolvers.snapshot before any comparison. */
    @ParameterizedTest
    @CsvSource({"snapshotVersion=1, filename", "filename=app.snp, snapshotVersion"})
    void missingSettingIsAConfigurationError(String givenSetting, String missingSetting) {
        ClassicConfiguration configuration = TestDatabases.configure("environments.i9.url=" + TestDatabases.POSTGRES,
                "environments.i9.provisioner=snapshot", "environments.i9.resolvers.snapshot." + givenSetting);
        var context = new PropertyResolverContextImpl(configuration, "i9", configuration.getModernConfig().getEnvironments().get("i9"));
        var settings = (SnapshotEnvironmentProvisionerConfigurationExtension) context.getResolverConfigurationOrThrow("snapshot");

        FlywayException e = assertThrows(FlywayException.class, () -> settings.validate("i9"));

        assertEquals(CoreErrorCode.CONFIGURATION, e.getErrorCode());
        assertEquals("environments.i9.resolvers.snapshot." + missingSetting + " is required", e.getMessage());
    }
}
