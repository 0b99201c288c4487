/*
 * Error codes the engine can report, each bound to its JSON text. Jackson reads and writes the
 * enum through that text, so SnapshotFailed from the engine becomes COMPARISON_SNAPSHOT_FAILED.
 */
package org.flywaydb.comparison.engines.models.comparison;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum ComparisonErrorCodes {
    COMPARISON_UNHANDLED("Unhandled"),
    COMPARISON_INPUT_TOO_NEW("InputTooNew"),
    COMPARISON_INVALID_REQUEST("InvalidRequest"),
    COMPARISON_ARTIFACT_NOT_FOUND("ArtifactNotFound"),
    COMPARISON_ARTIFACT_DESERIALIZE_FAILED("ArtifactDeserializeFailed"),
    COMPARISON_ARTIFACT_SERIALIZE_FAILED("ArtifactSerializeFailed"),
    COMPARISON_REGISTRATION_FAILED("RegistrationFailed"),
    COMPARISON_DATABASE_CONNECTION_FAILED("DatabaseConnectionFailed"),
    COMPARISON_FAILED("ComparisonFailed"),
    COMPARISON_APPLY_TO_TARGET_FAILED("ApplyToTargetFailed"),
    COMPARISON_GENERATE_DEPLOYMENT_SCRIPT_FAILED("GenerateDeploymentScriptFailed"),
    COMPARISON_GENERATE_UNDO_SCRIPT_FAILED("GenerateUndoScriptFailed"),
    COMPARISON_RETRIEVE_OBJECT_DETAILS_FAILED("RetrieveObjectDetailsFailed"),
    COMPARISON_INVALID_OBJECT_DETECTION_FAILED("InvalidObjectDetectionFailed"),
    COMPARISON_UPDATING_OBJECT_FILTERS_FAILED("UpdatingObjectFiltersFailed"),
    COMPARISON_SNAPSHOT_FAILED("SnapshotFailed");

    /**
     * Text used in both directions of JSON; each constant also needs a case in
     * ComparisonError.toException.
     */
    @JsonValue
    private final String value;
}
