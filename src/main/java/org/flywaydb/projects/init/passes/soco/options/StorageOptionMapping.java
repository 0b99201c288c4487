/*
 * Overlays Oracle storage-clause inclusion flags from a SerializedOptions object onto an
 * OracleStorageModel through its builder. Each constant ties a Boolean getter to a builder update.
 * apply runs them in declaration order and skips null values, so a later constant that touches the
 * same builder setter overrides an earlier one.
 */
package org.flywaydb.projects.init.passes.soco.options;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.AllArgsConstructor;

import org.flywaydb.comparison.core.config.oracle.OracleStorageModel;
import org.flywaydb.comparison.core.config.oracle.OracleStorageModel.OracleStorageModelBuilder;

@AllArgsConstructor
enum StorageOptionMapping {
    INCLUDE_ALL_STORAGE(
            SerializedOptions::includeAllStorage,
            OracleStorageModelBuilder::includeAllStorage
    ),
    INCLUDE_STORAGE_COMPRESSION(
            SerializedOptions::includeStorageCompression,
            OracleStorageModelBuilder::includeStorageCompression
    ),
    INCLUDE_DEFERRED_SEGMENTS(
            SerializedOptions::includeDeferredSegments,
            OracleStorageModelBuilder::includeStorageDeferredSegments
    ),
    INCLUDE_STORAGE_EXTENTS(
            SerializedOptions::includeStorageExtents,
            OracleStorageModelBuilder::includeStorageExtents
    ),
    INCLUDE_STORAGE_ILM_POLICIES(
            SerializedOptions::includeStorageIlmPolicies,
            OracleStorageModelBuilder::includeStorageIlmPolicies
    ),
    INCLUDE_STORAGE_INI_TRANS(
            SerializedOptions::includeStorageIniTrans,
            OracleStorageModelBuilder::includeStorageIniTrans
    ),
    INCLUDE_STORAGE_LOBS(
            SerializedOptions::includeStorageLobs,
            OracleStorageModelBuilder::includeStorageLobsAndVarrays
    ),
    INCLUDE_STORAGE_LOGGING(
            SerializedOptions::includeStorageLogging,
            OracleStorageModelBuilder::includeStorageLogging
    ),
    INCLUDE_STORAGE_PARTITIONING(
            SerializedOptions::includeStoragePartitioning,
            OracleStorageModelBuilder::includeStoragePartitioning
    ),
    INCLUDE_STORAGE_PCT_FREE(
            SerializedOptions::includeStoragePctFree,
            OracleStorageModelBuilder::includeStoragePctFree
    ),
    INCLUDE_STORAGE_TABLESPACE(
            SerializedOptions::includeStorageTablespace,
            OracleStorageModelBuilder::includeStorageTablespace
    ),
    /**
     * This constant is declared last, so when it is set it overrides both
     * INCLUDE_STORAGE_TABLESPACE and INCLUDE_STORAGE_PARTITIONING. With tablespace false,
     * partitioning null and this option true, both builder flags end up true. Moving this constant
     * earlier would let the separate options win instead.
     */
    INCLUDE_STORAGE_TABLESPACE_AND_PARTITIONING(
            SerializedOptions::includeStorageTablespaceAndPartitioning,
            (builder, value) ->     builder.includeStorageTablespace(value).includeStoragePartitioning(value)
    ),
    ;

    private final Function<SerializedOptions, Boolean> optionValue;
    /**
     * apply discards the returned builder, so each update must change the builder it receives.
     */
    private final BiFunction<OracleStorageModelBuilder, Boolean, OracleStorageModelBuilder> modelUpdateFunction;

    // Only options that are set (non-null) override the model's values
    static OracleStorageModel apply(final OracleStorageModel oracleStorageModel, final SerializedOptions serializedOptions) {
        final var builder = oracleStorageModel.toBuilder();
        Arrays.stream(values())
                .forEach(mapping -> {
                    // The getter is evaluated twice per constant, once for the null test and once
                    // for the value, so it must return the same value on both calls.
                    if (Optional.ofNullable(mapping.optionValue.apply(serializedOptions)).isPresent()) {
                        mapping.modelUpdateFunction.apply(builder, mapping.optionValue.apply(serializedOptions));
                    }
                });
        return builder.build();
    }
}
