/*
 * Brings the build database of an environment to a usable state and reports how. resolve reads
 * migration info, lets calculateUpdateAction choose reprovision, migrate or no-op, and for the
 * first two runs migrate in the matching provisioner mode, retrying once with reprovisioning when
 * a planned migrate meets a non-empty schema that lacks a schema history table. Every Flyway call
 * builds a fresh Flyway from the passed configuration with the environment and provisioner mode
 * set, and validate and migrate pass any cherry-pick list to the licensed cherry-pick plugin.
 * Afterwards the environment is resolved again and returned with preparation info.
 */
package org.flywaydb.develop.builddatabase;

import static org.flywaydb.core.api.MigrationVersion.EMPTY;
import static org.flywaydb.core.api.MigrationVersion.LATEST;
import static org.flywaydb.core.internal.util.StringUtils.hasText;
import static org.flywaydb.develop.builddatabase.BuildDatabaseUpdateAction.makeMigrate;
import static org.flywaydb.develop.builddatabase.BuildDatabaseUpdateAction.makeNoOp;
import static org.flywaydb.develop.builddatabase.BuildDatabaseUpdateAction.makeReprovision;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.CustomLog;

import org.flywaydb.cherrypick.CherryPickConfigurationExtension;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationInfoService;
import org.flywaydb.core.api.MigrationPattern;
import org.flywaydb.core.api.MigrationState;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.flywaydb.core.api.output.MigrateResult;
import org.flywaydb.core.api.output.ValidateResult;
import org.flywaydb.core.internal.configuration.models.EnvironmentModel;
import org.flywaydb.core.internal.configuration.resolvers.EnvironmentProvisioner;
import org.flywaydb.core.internal.configuration.resolvers.ProvisionerMode;
import org.flywaydb.core.internal.exception.FlywayMigrateException;
import org.flywaydb.develop.resolution.BuildDatabaseMigrationState;
import org.flywaydb.develop.resolution.BuildDatabasePreparationInfo;

/**
 * Holds no fields, so one instance can serve any number of resolve calls.
 */
@CustomLog
public class BuildDatabaseResolverImpl implements BuildDatabaseResolver {

    /**
     * A FlywayMigrateException from migrate is rethrown unchanged and any other migrate failure is
     * wrapped in FlywayBuildDatabaseException; a no-op action runs nothing and records zero
     * executed migrations.
     */
    @Override
    public ResolvedBuildDatabase resolve(final Configuration config, final BuildDatabaseArgs buildArgs,
                                         final String source, final ProgressLogger progress) {
        // Info is read before any migrate, so the migration state and the chosen action both
        // describe the database as it was found.
        final var infoResult = flywayInfo(config, buildArgs);
        // Worked out from configuration alone; it reports the configured provisioner name, not
        // what was actually done.
        final var provisioner = determineProvisioner(config, buildArgs);
        final var migrationState = BuildDatabaseMigrationState.from(infoResult);

        final var action = calculateUpdateAction(config, buildArgs, infoResult);
        final BuildDatabasePreparationInfo prepInfo;
        if (!action.isNoOp()) {
            // Reprovision actions run in Reprovision mode; migrate actions run in Skip mode,
            // keeping the existing database.
            final ProvisionerMode provisionMode = action.isReprovision() ? ProvisionerMode.Reprovision :
                    ProvisionerMode.Skip;

            MigrateResult result = null;
            // A failed result and a thrown exception are folded into one optional, so both paths
            // share the retry and error handling below.
            Optional<Exception> migrateException;
            try {
                result = flywayMigrate(config, buildArgs, provisionMode, progress);
                migrateException = Optional.ofNullable(result.success ? null : result.exceptionObject);
            } catch (Exception e) {
                migrateException = Optional.of(e);
            }

            // The retry applies only to a planned migrate, so a failing reprovision is never
            // retried; a successful attempt passes null, which fails the instanceof check and
            // gives false.
            final boolean migrateRequiresReprovision = action.isMigrate() && migrateRequiresReprovision(migrateException.orElse(null));

            if (migrateRequiresReprovision) {
                // Second attempt in Reprovision mode; an exception thrown here is not caught and
                // propagates as is.
                result = flywayMigrate(config, buildArgs, ProvisionerMode.Reprovision, progress);
                migrateException = Optional.ofNullable(result.success ? null : result.exceptionObject);
            }

            // Reaching past this check means a migrate attempt returned success, so result is
            // non-null in the code that follows.
            if (migrateException.isPresent()) {
                if (migrateException.get() instanceof FlywayMigrateException exception) {
                    throw exception;
                }
                throw new FlywayBuildDatabaseException(
                        "Error encountered migrating " + buildArgs.environment() + " environment.",
                        migrateException.get());
            }
            // The version reported by migrate wins over the action's version, which is null for a
            // reprovision; the reprovision flag is true for a planned reprovision or after the
            // retry.
            prepInfo = new BuildDatabasePreparationInfo(source,
                                                        provisioner,
                                                        migrationState,
                                                        provisionMode == ProvisionerMode.Reprovision ||
                                                        migrateRequiresReprovision,
                                                        hasText(result.targetSchemaVersion) ?
                                                                result.targetSchemaVersion :
                                                                action.getSchemaVersion(),
                                                        result.migrationsExecuted);
        } else {
            // Nothing ran and nothing was reprovisioned, so the version taken from info is
            // reported unchanged.
            prepInfo = new BuildDatabasePreparationInfo(source,
                                                        provisioner,
                                                        migrationState,
                                                        false,
                                                        action.getSchemaVersion(),
                                                        0);
        }

        // Resolve the environment again after migrating, without provisioning it
        final var resolvedEnvironment = config.getResolvedEnvironment(buildArgs.environment(), ProvisionerMode.Skip, progress);
        return new ResolvedBuildDatabase(resolvedEnvironment, prepInfo);
    }

    /**
     * Checks run in a fixed order and the first that fires returns reprovision: rebuild requested,
     * any missing, future or failed migration, a current version above the target, applied
     * migrations out of line with the cherry-pick, then failed validation. Validation therefore
     * runs only when the info-based checks pass. Otherwise any pending migration gives migrate and
     * none gives no-op, both carrying the current schema version string.
     */
    private BuildDatabaseUpdateAction calculateUpdateAction(final Configuration config,
                                                            final BuildDatabaseArgs args,
                                                            final MigrationInfoService infoResult) {
        if (args.rebuild()) {
            return makeReprovision();
        }

        final var missing = Arrays.stream(infoResult.all())
                                  .filter(x -> isMissingOrFailedMigrate(x.getState()))
                                  .toList();
        if (!missing.isEmpty()) {
            final var details = missing.stream()
                                       .map(x -> " - " + (x.getVersion() != null ? x.getVersion() : x.getDescription())
                                                 + " " + x.getState().getDisplayName())
                                       .collect(Collectors.joining("\n"));
            LOG.info("Build database has missing migrations:\n" + details);
            return makeReprovision();
        }
        // Example: current version 3 with target 2 compares above zero and forces a reprovision. A
        // target that is the LATEST constant, compared by reference, or no current migration skips
        // the check.
        if (args.version() != LATEST &&
            infoResult.current() != null &&
            infoResult.current().getVersion().compareTo(args.version()) > 0) {
            LOG.info("Build database needs downgrade: " + infoResult.current().getVersion() + " -> " + args.version());
            return makeReprovision();
        }

        // A null cherry-pick list means no cherry-pick and skips this check entirely.
        if (args.cherryPick() != null && needsRebuildForCherryPick(infoResult.applied(), args.cherryPick())) {
            LOG.info("Build database migrations are not a subsequence of cherryPick migrations: " + args.cherryPick());
            return makeReprovision();
        }

        final var validateResult = flywayValidate(config, args);

        if (!validateResult.validationSuccessful) {
            LOG.info("Build database validation failed: " + validateResult.getAllErrorMessages());
            return makeReprovision();
        }

        // Pending migrations were ignored by validation, so they are counted here to choose
        // between migrate and no-op.
        final var hasPending =
                Arrays.stream(infoResult.all()).anyMatch(x -> x.getState() == MigrationState.PENDING);
        final var currentVersion = infoResult.getInfoResult().schemaVersion;
        return hasPending ? makeMigrate(currentVersion) : makeNoOp(currentVersion);
    }

    /**
     * Returns true unless the applied entries in SUCCESS or BASELINE state form a prefix of the
     * picked entries, compared position by position. Picked entries are gathered pattern by
     * pattern in the order given, each from all applied entries, with duplicates dropped. Example:
     * applied 1 and 2 with picks "2","1" gives picked [2,1]; index 0 differs, so true. Picks
     * "1","2","3" give [1,2], since 3 is not applied, so false. No successful entries gives false.
     */
    private boolean needsRebuildForCherryPick(final MigrationInfo[] applied, final Collection<String> pick) {
        final var patterns = pick.stream().map(MigrationPattern::new).toList();
        final var successInfos = Arrays.stream(applied).filter(
                x -> x.getState() == MigrationState.SUCCESS || x.getState() == MigrationState.BASELINE)
                                       .toList();
        final var pickedInfos = patterns.stream()
                                        .flatMap(p -> Arrays.stream(applied)
                                                            .filter(x -> p.matches(x.getVersion(), x.getDescription())))
                                        .distinct()
                                        .toList();
        for (int i = 0; i < successInfos.size(); i++) {
            // Running out of picked entries before the successful ones end also counts as a
            // mismatch.
            if (pickedInfos.size() <= i || !pickedInfos.get(i).equals(successInfos.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a FlywayException with code NON_EMPTY_SCHEMA_WITHOUT_SCHEMA_HISTORY_TABLE qualifies;
     * null and every other exception give false.
     */
    private boolean migrateRequiresReprovision(final Exception exceptionObject) {
        return exceptionObject instanceof FlywayException flywayException &&
               flywayException.getErrorCode() == CoreErrorCode.NON_EMPTY_SCHEMA_WITHOUT_SCHEMA_HISTORY_TABLE;
    }

    /**
     * Reads info with provisioner mode Provision and no cherry-pick applied, so all migrations are
     * listed.
     */
    private MigrationInfoService flywayInfo(final Configuration config,
                                            final BuildDatabaseArgs args) {
        return Flyway.configure()
                     .configuration(config)
                     .environment(args.environment())
                     .provisionMode(ProvisionerMode.Provision)
                     .load()
                     .info();
    }

    /**
     * Future and pending migrations are ignored, so pending work does not fail validation and is
     * left to the migrate decision; any cherry-pick list is applied before loading.
     */
    private ValidateResult flywayValidate(final Configuration config, final BuildDatabaseArgs args) {
        final var flywayConfig = Flyway.configure()
                                       .configuration(config)
                                       .environment(args.environment())
                                       .provisionMode(ProvisionerMode.Provision)
                                       .ignoreMigrationPatterns("*:future", "*:pending");
        return applyCherryPickConfiguration(flywayConfig, args)
                .load()
                .validateWithResult();
    }

    /**
     * Clears the cached resolved environment so it is resolved again under this call's provisioner
     * mode, and migrates only up to the requested target version.
     */
    private MigrateResult flywayMigrate(final Configuration config, final BuildDatabaseArgs args,
                                        final ProvisionerMode provisionerMode, final ProgressLogger progress) {
        final var flywayConfig = Flyway.configure()
                                       .configuration(config)
                                       .environment(args.environment())
                                       .provisionMode(provisionerMode)
                                       .clearCachedResolvedEnvironment(args.environment())
                                       .target(args.version());
        // An empty, non-null cherry-pick migrates nothing: the environment is still resolved so
        // the provisioner mode takes effect, and a result built from the EMPTY version string and
        // nulls is returned.
        if (args.cherryPick() != null && args.cherryPick().isEmpty()) {
            flywayConfig.load().getConfiguration().getResolvedEnvironment(args.environment(), provisionerMode, progress);
            return new MigrateResult(EMPTY.getVersion(), null, null, null);
        }
        return applyCherryPickConfiguration(flywayConfig, args)
                .load()
                .migrate();
    }

    /**
     * Missing or future migrations, whether they succeeded or failed, and plain failures all mark
     * the database for a rebuild.
     */
    private boolean isMissingOrFailedMigrate(final MigrationState state) {
        return state == MigrationState.MISSING_FAILED ||
               state == MigrationState.MISSING_SUCCESS ||
               state == MigrationState.FUTURE_FAILED ||
               state == MigrationState.FUTURE_SUCCESS ||
               state == MigrationState.FAILED;
    }

    /**
     * Mutates and returns the same configuration. With a cherry-pick list, the first plugin
     * reporting itself licensed receives a new list copied from it; if none does, a
     * FlywayException with code CONFIGURATION is thrown.
     */
    private static FluentConfiguration applyCherryPickConfiguration(final FluentConfiguration configuration,
                                                                    final BuildDatabaseArgs args) {
        if (args.cherryPick() != null) {
            configuration.getPluginRegister()
                         .getPlugins(CherryPickConfigurationExtension.class)
                         .stream()
                         .filter(p -> p.isLicensed(configuration))
                         .findFirst()
                         .orElseThrow(() -> new FlywayException("CherryPick plugin not available",
                                                                CoreErrorCode.CONFIGURATION))
                         .setCherryPick(args.cherryPick().stream().toList());
        }
        return configuration;
    }

    /**
     * A null environment, one absent from the environments map or one without a provisioner gives
     * "none"; any name not registered by an EnvironmentProvisioner plugin then becomes "unknown".
     * Example: a configured "abc" with no plugin of that name yields "unknown", and so does "none"
     * unless a plugin carries that name.
     */
    private static String determineProvisioner(final Configuration config, final BuildDatabaseArgs args) {
        final String provisioner = Optional.ofNullable(args.environment())
                                           .map(config.getModernConfig().getEnvironments()::get)
                                           .map(EnvironmentModel::getProvisioner).orElse("none");
        final Set<String> validProvisioners = config.getPluginRegister().getPlugins(EnvironmentProvisioner.class)
                                                    .stream()
                                                    .map(EnvironmentProvisioner::getName)
                                                    .collect(Collectors.toSet());
        return validProvisioners.contains(provisioner) ? provisioner : "unknown";
    }
}
