/*
 * Stand-in for the host program's API: loggers writing to the console. Info goes to stdout (or to
 * stderr when the start prints JSON), warnings and errors to stderr, debug only when enabled (the
 * -X flag, or the system property stubs.debug=true).
 */
package org.flywaydb.core.api.logging;

import java.io.PrintStream;

public final class LogFactory {
    private static volatile boolean debug = Boolean.getBoolean("stubs.debug");
    private static volatile boolean infoToStderr;

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new ConsoleLog(clazz.getSimpleName());
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void setInfoToStderr(boolean enabled) {
        infoToStderr = enabled;
    }

    private record ConsoleLog(String name) implements Log {
        @Override
        public boolean isDebugEnabled() {
            return debug;
        }

        @Override
        public void debug(String message) {
            if (debug) {
                System.err.println("DEBUG: " + message);
            }
        }

        @Override
        public void info(String message) {
            PrintStream out = infoToStderr ? System.err : System.out;
            out.println(message);
        }

        @Override
        public void warn(String message) {
            System.err.println("WARNING: " + message);
        }

        @Override
        public void error(String message) {
            System.err.println("ERROR: " + message);
        }

        @Override
        public void error(String message, Exception e) {
            System.err.println("ERROR: " + message);
            if (e != null && debug) {
                e.printStackTrace();
            }
        }
    }
}
