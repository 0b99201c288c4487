package org.flywaydb.comparison.core.config.sqlserver;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SQL Server ignore options. No option is read anywhere in the plug-in, so the bean has no fields.
 * The Jackson annotation lets it serialise as {} (a plain ObjectMapper rejects an unannotated empty
 * bean) and bind settings it does not know.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SqlServerIgnoresModel {
}
