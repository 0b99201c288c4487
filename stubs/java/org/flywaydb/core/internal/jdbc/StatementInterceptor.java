/* Stand-in for the host program's API: intercepts statements (never set in the stand-in). */
package org.flywaydb.core.internal.jdbc;

public interface StatementInterceptor {
}
