/* Stand-in for the host program's API: runs callbacks around migrations (none in the stand-in). */
package org.flywaydb.core.internal.callback;

public interface CallbackExecutor {
}
