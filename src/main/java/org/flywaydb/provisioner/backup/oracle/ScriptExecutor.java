/*
 * Loads a SQL script from the classpath and runs it as one callable statement on the environment's
 * database through a FlywayExecutor, returning the text lines the script hands back. The script
 * must have an OUT parameter at position 1 of the database type DBMSOUTPUT_LINESARRAY and an
 * integer input at position 2, which receives WARNING_LIMIT. Null entries in the returned array
 * are dropped, and a result that is not a String array yields an empty list. Failures loading or
 * running the script are rethrown as FlywayException.
 */
package org.flywaydb.provisioner.backup.oracle;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.flywaydb.core.FlywayExecutor;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.internal.callback.CallbackExecutor;
import org.flywaydb.core.internal.configuration.models.ResolvedEnvironment;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerConfiguration;
import org.flywaydb.core.internal.database.base.Database;
import org.flywaydb.core.internal.database.base.Schema;
import org.flywaydb.core.internal.jdbc.StatementInterceptor;
import org.flywaydb.core.internal.resolver.CompositeMigrationResolver;
import org.flywaydb.core.internal.schemahistory.SchemaHistory;
import org.flywaydb.core.internal.util.FileUtils;

class ScriptExecutor {

    /**
     * Bound as input parameter 2 of the script; nothing else in this class caps the size of the
     * returned list.
     */
    private static final int WARNING_LIMIT = 1000;

    /**
     * scriptPath goes to Class.getResourceAsStream, so a leading slash makes it absolute on the
     * classpath and without one it resolves relative to this class's package.
     */
    static List<String> executeScript(
            String scriptPath,
            String tempFileName,
            PropertyResolverContext propertyResolverContext,
            ResolvedEnvironment resolvedEnvironment) {

        ClassicConfiguration config = ProvisionerConfiguration.createConfigurationWithEnvironment(
                propertyResolverContext,
                resolvedEnvironment);

        try {
            Path tempScriptPath = Files.createTempFile(tempFileName, ".sql");
            tempScriptPath.toFile().deleteOnExit();
        } catch (IOException e) {
            throw new FlywayException("Failed to create temporary file: " + tempFileName + ".sql",
                    e, CoreErrorCode.ERROR);
        }

        String script;
        // A missing resource gives a null stream rather than an exception, so it is checked
        // explicitly to report which path failed.
        try (InputStream inputStream = ScriptExecutor.class.getResourceAsStream(scriptPath)) {
            if (inputStream == null) {
                throw new FlywayException("Unable to load: " + scriptPath, CoreErrorCode.ERROR);
            }

            // The whole script is read into memory as UTF-8 and passed unchanged to prepareCall,
            // so it must be a single callable block whose ? placeholders match positions 1 and 2
            // below.
            script = FileUtils.copyToString(inputStream, StandardCharsets.UTF_8);

        } catch (IOException e) {
            throw new FlywayException("Failed to process script: " + scriptPath, e, CoreErrorCode.ERROR);
        }

        return new FlywayExecutor(config).execute((
                        CompositeMigrationResolver migrationResolver,
                        SchemaHistory schemaHistory,
                        Database database,
                        Schema defaultSchema,
                        Schema[] schemas,
                        CallbackExecutor callbackExecutor,
                        StatementInterceptor statementInterceptor
                ) -> {

                    // Uses the plain JDBC connection so the driver's OUT-parameter and SQL array
                    // support can be used directly.
                    Connection connection = database.getMainConnection().getJdbcConnection();

                    // Declared outside the try so the finally block can free it; it stays null
                    // when the call fails before getArray.
                    Array array = null;
                    try (CallableStatement callableStatement = connection.prepareCall(script)) {
                        // The OUT parameter must be registered before execute, and its type name
                        // must exist in the database or the call fails with SQLException.
                        callableStatement.registerOutParameter(1, Types.ARRAY, "DBMSOUTPUT_LINESARRAY");
                        callableStatement.setInt(2, WARNING_LIMIT);
                        callableStatement.execute();

                        array = callableStatement.getArray(1);
                        // Only a String[] result is used; any other Java array type falls through
                        // to the empty list at the end.
                        Object arrayContent = array.getArray();
                        if (arrayContent instanceof String[] warnings) {
                            // Example: contents {"a", null, "b"} become the unmodifiable list
                            // ["a", "b"].
                            return Stream.of(warnings).filter(Objects::nonNull).toList();
                        }

                    } catch (SQLException e) {
                        // Covers preparing, binding, executing and reading the array, all reported
                        // under the provisioning error code.
                        throw new FlywayException("Failed to execute script", e, CoreErrorCode.ENVIRONMENT_PROVISION);
                    } finally {
                        if (array != null) {
                            try {
                                // Releases driver resources held by the array; an error here is
                                // ignored so it does not replace the returned list or an exception
                                // already thrown.
                                array.free();
                            } catch (SQLException e) {
                            }
                        }
                    }

                    return List.of();
                },
                true,
                null
        );
    }

}
