/* Stand-in for the host program's API: progress reporting for a running operation. */
package org.flywaydb.core;

public interface ProgressLogger {
    /** Reserves a number of steps for what follows. */
    void pushSteps(int steps);

    void log(String message);

    /** A message with a percentage; the percentage may be null. */
    void log(String message, Integer percentage);

    /** A child logger for one step. */
    ProgressLogger subTask(String name);
}
