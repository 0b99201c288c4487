/* Stand-in for the host program's API: the output settings of the [flyway] table. */
package org.flywaydb.core.internal.configuration.models;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FlywayModel {
    private String outputType;
    /** "auto" (the default): colour only when a console is present; "always"; "never". */
    private String color = "auto";
}
