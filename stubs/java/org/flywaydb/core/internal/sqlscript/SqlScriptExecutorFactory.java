/* Stand-in for the host program's API: the script executors' factory (no callbacks or interceptors in the stand-in). */
package org.flywaydb.core.internal.sqlscript;

public class SqlScriptExecutorFactory {
}
