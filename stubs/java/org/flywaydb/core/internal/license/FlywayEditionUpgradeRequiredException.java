/* Stand-in for the host program's API: thrown when a feature needs a licence tier that is not held. */
package org.flywaydb.core.internal.license;

import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.extensibility.Tier;

public class FlywayEditionUpgradeRequiredException extends FlywayException {
    public FlywayEditionUpgradeRequiredException(Tier currentTier, String feature) {
        super(feature + " is not supported by the " + tierName(currentTier) + " tier. Upgrade required: a licence is needed.",
              CoreErrorCode.CONFIGURATION);
    }

    public FlywayEditionUpgradeRequiredException(Tier requiredTier, Tier currentTier, String feature) {
        super(feature + " requires the " + tierName(requiredTier) + " tier or above; the current tier is "
                      + tierName(currentTier) + ". Upgrade required: a licence is needed.",
              CoreErrorCode.CONFIGURATION);
    }

    private static String tierName(Tier tier) {
        return tier == null ? "community" : tier.name();
    }
}
