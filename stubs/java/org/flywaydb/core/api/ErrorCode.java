/* Stand-in for the host program's API: the marker interface of error codes carried by FlywayException. */
package org.flywaydb.core.api;

public interface ErrorCode {
}
