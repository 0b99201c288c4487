/* Stand-in for the host program's API: the result of baseline(). */
package org.flywaydb.core.api.output;

public class BaselineResult {
    public boolean successfullyBaselined;
    public String baselineVersion;

    public BaselineResult(boolean successfullyBaselined, String baselineVersion) {
        this.successfullyBaselined = successfullyBaselined;
        this.baselineVersion = baselineVersion;
    }
}
