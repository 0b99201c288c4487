/* Stand-in for the host program's API: the result of validateWithResult(). */
package org.flywaydb.core.api.output;

import java.util.List;

public class ValidateResult {
    public boolean validationSuccessful;
    public List<String> errorMessages;

    public ValidateResult(List<String> errorMessages) {
        this.errorMessages = List.copyOf(errorMessages);
        this.validationSuccessful = errorMessages.isEmpty();
    }

    public String getAllErrorMessages() {
        return String.join("\n", errorMessages);
    }
}
