/* Stand-in for the host program's API: licence tiers, in ascending order. */
package org.flywaydb.core.extensibility;

public enum Tier {
    PREMIUM,
    ENTERPRISE
}
