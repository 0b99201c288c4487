/*
 * Runs Oracle Data Pump's impdp and expdp as external processes, building their arguments from an
 * import request or from export parameters. Both the import and export paths first probe the tool
 * with HELP=yes, then run it. During the run, stderr lines are collected into a buffer and both
 * streams are logged at debug level. An import with a schema mapping runs one impdp process per
 * mapped schema and stops at the first failure unless errors are ignored; an import without a
 * mapping runs once. For imports, a non-zero exit code becomes a FlywayException unless
 * ignoreErrors is set, in which case it is only logged as a warning.
 */
package org.flywaydb.provisioner.backup.oracle;

import static org.flywaydb.core.internal.util.StringUtils.hasText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Stream;

import lombok.CustomLog;
import lombok.RequiredArgsConstructor;

import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.internal.util.ExternalProcessRunner;
import org.flywaydb.provisioner.backup.config.oracle.ImportContent;

@RequiredArgsConstructor
@CustomLog
class OracleDataPumpProcessRunner {
    private final ExternalProcessRunner processRunner;

    void importDumpFile(ImportRequest importRequest) {
        // Probes impdp before any argument is built, so a missing tool fails before any import
        // starts.
        checkCommandIsAvailable(getImportCommand());

        final CommandResult result;
        // A null or empty mapping gives one unmapped run; otherwise there is one run per mapping
        // entry.
        if (importRequest.schemaMapping() == null || importRequest.schemaMapping().isEmpty()) {
            result = importDumpFileNoMapping(importRequest);
        } else {
            result = importDumpFileWithMapping(importRequest);
        }

        // For mapped imports this is the result of the last process run; because the loop stops at
        // an unignored failure, that failing run's code is the one reported.
        if (!importRequest.ignoreErrors() && result.exitCode != 0) {
            throw new FlywayException("Error running impdp (code " + result.exitCode + "): " + result.stderr.trim(), CoreErrorCode.ENVIRONMENT_PROVISION);
        }
    }

    /**
     * Runs impdp once per map key, each run limited to that source schema and remapped to its
     * target. For example, the mapping {HR: HR_COPY} gives SCHEMAS=HR and REMAP_SCHEMA=HR:HR_COPY.
     * The do-while needs a non-empty map, which importDumpFile ensures.
     */
    private CommandResult importDumpFileWithMapping(ImportRequest importRequest) {
        CommandResult result;
        Iterator<String> mappingIter = importRequest.schemaMapping().keySet().iterator();
        // The loop continues while entries remain and either errors are ignored or the last run
        // succeeded. For example, with three entries and an unignored failure on the second, the
        // third never runs.
        do {
            String schema = mappingIter.next();
            String targetSchema = importRequest.schemaMapping().get(schema);
            String mapping = schema + ":" + targetSchema;

            ArrayList<String> args = new ArrayList<>();
            args.add(importRequest.connectionIdentifier());
            args.add("CONTENT=" + importRequest.importContent().toString());
            args.add("DUMPFILE=" + importRequest.dumpFilePath());
            args.add("SCHEMAS=" + schema);
            args.add("REMAP_SCHEMA=" + mapping);

            // When the target schema already exists as a user, the user definition of the source
            // schema is excluded; objects inside that schema are still imported.
            if (importRequest.ignoreUsers().contains(targetSchema)) {
                args.add(getUserExclusion(List.of(schema)));
            }

            // A parameter file is appended only when its path has text.
            if (hasText(importRequest.parFilePath())) {
                args.add("PARFILE=" + importRequest.parFilePath());
            }

            result = runImportCommand(args.toArray(String[]::new));

            // Only warns when errors are ignored; otherwise importDumpFile turns the failure into
            // an exception.
            logImportFailedWarningIfNecessary(importRequest, result);
        } while ((importRequest.ignoreErrors() || result.exitCode == 0) && mappingIter.hasNext());
        return result;
    }

    /**
     * Runs impdp once over the whole dump, excluding every existing user.
     */
    private CommandResult importDumpFileNoMapping(ImportRequest importRequest) {
        ArrayList<String> args = new ArrayList<>();
        args.add(importRequest.connectionIdentifier());
        args.add("CONTENT=" + importRequest.importContent().toString());
        args.add("DUMPFILE=" + importRequest.dumpFilePath());
        args.add(getUserExclusion(importRequest.ignoreUsers()));

        if (hasText(importRequest.parFilePath())) {
            args.add("PARFILE=" + importRequest.parFilePath());
        }

        CommandResult result = runImportCommand(args.toArray(String[]::new));
        logImportFailedWarningIfNecessary(importRequest, result);
        return result;
    }

    /**
     * Builds an EXCLUDE=USER filter: one user gives an equality test and several give an IN list.
     * For example, on non-Windows hosts user A gives EXCLUDE=USER:"='A'", and users A and B give
     * EXCLUDE=USER:"IN ('A', 'B')". On Windows the same quotes are backslash-escaped. Null or
     * empty input yields an empty string.
     */
    private String getUserExclusion(List<String> users) {
        if (users != null && !users.isEmpty()) {
            // Windows is detected by os.name containing win, the same test used to choose the
            // command names.
            boolean isWindows = System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("win");
            if (users.size() == 1) {
                if (isWindows) {
                    return "EXCLUDE=USER:\\\"=\\'" + users.get(0) + "\\'\\\"";
                } else {
                    return "EXCLUDE=USER:\"='" + users.get(0) + "'\"";
                }
            }

            if (isWindows) {
                return "EXCLUDE=USER:\\\"IN (\\'" + String.join("\\', \\'", users) + "\\')\\\"";
            } else {
                return "EXCLUDE=USER:\"IN ('" + String.join("', '", users) + "')\"";
            }
        } else {
            return "";
        }
    }

    /**
     * Exports the given schemas in a single expdp run, overwriting any existing dump file. Schemas
     * are comma-joined, so HR and SALES give SCHEMAS=HR,SALES. Any non-zero exit throws, because
     * there is no ignore option here.
     */
    void exportDumpFile(ImportContent importContent, String connectionIdentifier, String dumpFilePath, Iterable<String> schemas) {
        checkCommandIsAvailable(getExportCommand());

        CommandResult result = runExportCommand(
            connectionIdentifier,
            "REUSE_DUMPFILES=YES",
            "CONTENT=" + importContent.toString(),
            "DUMPFILE=" + dumpFilePath,
            "SCHEMAS=" + String.join(",", schemas)
        );

        if (result.exitCode != 0) {
            throw new FlywayException("Error running expdp (code " + result.exitCode + "): " + result.stderr.trim(), CoreErrorCode.ENVIRONMENT_PROVISION);
        }
    }

    /**
     * Treats a non-zero exit or any exception while launching as unavailable; an exception becomes
     * exit code -1 with its message as stderr.
     */
    private void checkCommandIsAvailable(String command) {
        CommandResult result;
        try {
            result = runCommand(command, "HELP=yes");
        } catch (Exception e) {
            result = new CommandResult(-1, e.getMessage());
        }

        if (result.exitCode != 0) {
            throw new FlywayException("Unable to run impdp - please ensure it is installed and available on the PATH: " + result.stderr, CoreErrorCode.ENVIRONMENT_PROVISION);
        }
    }

    private CommandResult runImportCommand(String... args) {
        return runCommand(getImportCommand(), args);
    }

    private CommandResult runExportCommand(String... args) {
        return runCommand(getExportCommand(), args);
    }

    /**
     * Prepends the command to its arguments, runs it, and returns the exit code together with the
     * stderr lines joined by the platform line separator.
     */
    private CommandResult runCommand(String command, String... args) {
        StringBuilder errorStream = new StringBuilder();
        String[] allArgs = Stream.concat(Stream.of(command), Stream.of(args)).toArray(String[]::new);
        int exitCode = processRunner.run(
            allArgs,
            getLogger(command),
            getErrorLogger(command, errorStream)
        );

        return new CommandResult(exitCode, errorStream.toString());
    }

    /**
     * Adds the .exe suffix only when os.name contains win.
     */
    private static String getImportCommand() {
        return System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("win")
            ? "impdp.exe"
            : "impdp";
    }


    private static String getExportCommand() {
        return System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("win")
            ? "expdp.exe"
            : "expdp";
    }

    private static Consumer<String> getLogger(String command) {
        return output -> LOG.debug(command + " stdout: " + output);
    }

    /**
     * Appends each line to the caller's buffer as well as logging it, so stderr can be quoted in
     * exception and warning messages after the process ends.
     */
    private static Consumer<String> getErrorLogger(String command, StringBuilder errorStream) {
        return output -> {
            errorStream.append(output).append(System.lineSeparator());
            LOG.debug(command + " stderr: " + output);
        };
    }

    /**
     * Warns only for ignored failures, because unignored ones are thrown by importDumpFile.
     */
    private static void logImportFailedWarningIfNecessary(ImportRequest importRequest, CommandResult result) {
        if (importRequest.ignoreErrors() && result.exitCode != 0) {
            LOG.warn("Data Pump import failed with exit code (" + result.exitCode + ") and stderr: " + result.stderr.trim());
        }
    }

    /**
     * stderr holds the collected error lines, or the exception message when the availability probe
     * could not launch the tool.
     */
    private record CommandResult(int exitCode, String stderr) {}
}
