/*
 * An error reported by the engine, possibly wrapping an inner error. toException turns it into a
 * FlywayException that carries a core error code.
 */
package org.flywaydb.comparison.engines.models.comparison;

import java.util.Optional;

import org.flywaydb.comparison.core.CompareErrorCode;
import org.flywaydb.core.api.FlywayException;

public record ComparisonError(ComparisonErrorCodes code, String message, String stackTrace, ComparisonError innerError) {
    /**
     * The text is the outer message, or Unknown Error when it is null, followed by the inner
     * message if there is one. E.g. message Failed with inner message timeout gives Failed:
     * timeout. An inner error with a null message adds nothing.
     */
    public FlywayException toException(){
        String errorMessage = Optional.ofNullable(message).orElse("Unknown Error")
                + Optional.ofNullable(innerError).map(ComparisonError::message).map(msg -> ": " + msg).orElse("");

        // Each engine code maps to one core code. The switch has no default, so it must cover
        // every constant: a constant added to ComparisonErrorCodes needs a case here or this will
        // not compile.
        return switch (code) {
            // Unhandled errors, too-new input and invalid requests all become the generic fault
            // code.
            case COMPARISON_UNHANDLED,
                    COMPARISON_INPUT_TOO_NEW,
                    COMPARISON_INVALID_REQUEST ->
                    new FlywayException(errorMessage, CompareErrorCode.COMPARISON_FAULT);
            case COMPARISON_ARTIFACT_NOT_FOUND ->
                    new FlywayException(errorMessage, CompareErrorCode.COMPARISON_ARTIFACT_NOT_FOUND);
            case COMPARISON_ARTIFACT_DESERIALIZE_FAILED ->
                    new FlywayException(errorMessage, CompareErrorCode.COMPARISON_ARTIFACT_DESERIALIZE_FAILED);
            case COMPARISON_ARTIFACT_SERIALIZE_FAILED ->
                    new FlywayException(errorMessage, CompareErrorCode.COMPARISON_ARTIFACT_SERIALIZE_FAILED);
            case COMPARISON_REGISTRATION_FAILED ->
                    new FlywayException(errorMessage, CompareErrorCode.COMPARISON_REGISTRATION_FAILED);
            case COMPARISON_DATABASE_CONNECTION_FAILED ->
                    new FlywayException(errorMessage, CompareErrorCode.COMPARISON_DATABASE_CONNECTION_FAILED);
            // The general comparison failure maps to the mapping-failed core code rather than to a
            // code of its own name.
            case COMPARISON_FAILED ->
                    new FlywayException(errorMessage, CompareErrorCode.COMPARISON_MAPPING_FAILED);
            case COMPARISON_APPLY_TO_TARGET_FAILED ->
                    new FlywayException(errorMessage, CompareErrorCode.COMPARISON_APPLY_TO_TARGET_FAILED);
            case COMPARISON_GENERATE_DEPLOYMENT_SCRIPT_FAILED ->
                    new FlywayException(errorMessage, CompareErrorCode.COMPARISON_GENERATE_DEPLOYMENT_SCRIPT_FAILED);
            case COMPARISON_GENERATE_UNDO_SCRIPT_FAILED ->
                    new FlywayException(errorMessage, CompareErrorCode.COMPARISON_GENERATE_UNDO_SCRIPT_FAILED);
            case COMPARISON_RETRIEVE_OBJECT_DETAILS_FAILED ->
                    new FlywayException(errorMessage, CompareErrorCode.COMPARISON_RETRIEVE_OBJECT_DETAILS_FAILED);
            case COMPARISON_INVALID_OBJECT_DETECTION_FAILED ->
                    new FlywayException(errorMessage, CompareErrorCode.COMPARISON_INVALID_OBJECT_DETECTION_FAILED);
            case COMPARISON_UPDATING_OBJECT_FILTERS_FAILED ->
                    new FlywayException(errorMessage, CompareErrorCode.COMPARISON_UPDATING_OBJECT_FILTERS_FAILED);
            case COMPARISON_SNAPSHOT_FAILED ->
                    new FlywayException(errorMessage, CompareErrorCode.COMPARISON_SNAPSHOT_FAILED);
        };
    }
}
