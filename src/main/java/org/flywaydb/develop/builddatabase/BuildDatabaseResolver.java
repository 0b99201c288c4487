/*
 * Contract for preparing an environment's build database and returning it resolved, with
 * preparation details, from configuration, arguments and a source string.
 */
package org.flywaydb.develop.builddatabase;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.configuration.Configuration;

public interface BuildDatabaseResolver {

    ResolvedBuildDatabase resolve(Configuration configuration, BuildDatabaseArgs buildArgs, String source,
                                  ProgressLogger progressLogger);
}
