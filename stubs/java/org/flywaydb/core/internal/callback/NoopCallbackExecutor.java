/* Stand-in for the host program's API: the callback executor that fires nothing. */
package org.flywaydb.core.internal.callback;

public enum NoopCallbackExecutor implements CallbackExecutor {
    INSTANCE
}
