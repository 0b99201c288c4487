/*
 * Engine settings for a comparison: filter file, schema model format, static data tables, and the
 * SQL Server and Oracle option models.
 */
package org.flywaydb.comparison.engines.models.comparison;

import java.util.Collection;

import org.flywaydb.comparison.core.config.oracle.OracleOptionsModel;
import org.flywaydb.comparison.core.config.sqlserver.SqlServerOptionsModel;

public record ComparisonSettings(String filterFile, 
                                 String schemaModelFormat,
                                 Collection<ConfiguredStaticDataTable> staticDataTables,
                                 SqlServerOptionsModel sqlserver,
                                 OracleOptionsModel oracle) {
}
