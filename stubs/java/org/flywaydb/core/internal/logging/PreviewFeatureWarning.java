/* Stand-in for the host program's API: gates and warnings for preview features. */
package org.flywaydb.core.internal.logging;

import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;

public final class PreviewFeatureWarning {
    private static final Log LOG = LogFactory.getLog(PreviewFeatureWarning.class);

    private PreviewFeatureWarning() {
    }

    /** True when the named environment variable is set to "true", false when set otherwise, else the default. */
    public static boolean isPreviewFeatureEnabled(String feature, String envVarName, boolean defaultValue) {
        String value = System.getenv(envVarName);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static void logPreviewFeature(String feature) {
        LOG.warn(feature + " is a preview feature and may change or be removed.");
    }
}
