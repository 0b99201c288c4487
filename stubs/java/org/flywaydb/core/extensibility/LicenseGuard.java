/*
 * Stand-in for the host program's API: a licence server's stand-in that ALWAYS refuses. There is no
 * key, setting or start that passes it; the current tier is the community one (null).
 */
package org.flywaydb.core.extensibility;

import java.util.List;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.internal.license.FlywayEditionUpgradeRequiredException;

public final class LicenseGuard {
    private LicenseGuard() {
    }

    /** Whether the licence is at least the given tier: never. */
    public static boolean isLicensed(Configuration configuration, Tier tier) {
        return false;
    }

    /** Whether the licence is one of the given tiers: never. */
    public static boolean isLicensed(Configuration configuration, List<Tier> tiers) {
        return false;
    }

    public static void guard(Configuration configuration, Tier tier, String feature) {
        throw new FlywayEditionUpgradeRequiredException(tier, getTier(configuration), feature);
    }

    public static void guard(Configuration configuration, List<Tier> tiers, String feature) {
        throw new FlywayEditionUpgradeRequiredException(tiers.isEmpty() ? null : tiers.get(0), getTier(configuration), feature);
    }

    /** The current tier: null, the community tier (no licence). */
    public static Tier getTier(Configuration configuration) {
        return null;
    }
}
