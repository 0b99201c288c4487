package org.flywaydb.comparison.core.config.sqlserver;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Option set for SQL Server script generation. Every field is a Boolean wrapper, so a value may be
 * null and code that unboxes it must handle that. Lombok's builder ignores the field initializers,
 * so the defaults below apply only through the no-argument constructor. Instances made with
 * builder() leave every unset field null. The generated equals compares all fields, so null and
 * false count as different.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class SqlServerBehaviorModel {

    /**
     * Any option whose initializer is true or false must be set explicitly when using the builder,
     * or it stays null.
     */
    private Boolean addCreateOrAlterForRerunnableScripts = false;

    /**
     * When true, the script generated will first drop an object before attempting to (re)create it if it is scriptable.
     * <p>
     * This will not apply to Tables, where alter table or a data extraction would be performed, nor will it apply to database level scripts or scripts where a redundant drop and create will not work (e.g. Partition functions, Assemblies which sign their dependencies)
     */
    private Boolean addDropAndCreateForRerunnableScripts = false;

    /**
     * When true, the script generated for a Fulltext Index will be ALTERED with (NO POPULATION) if
     * the change only involves the CatalogSchema, KeyName or the Fields; this speeds up deployments
     * where those values change but a full repopulation is not required.
     */
    private Boolean addNoPopulationToFulltextIndexes = false;

    /**
     * When true, the script output will contain object presence existence checks (If XXX Exists .. or If XXX Does Not Exist..) before any create statements
     */
    private Boolean addObjectExistenceChecks = false;

    private Boolean addOnlineOnWhenCreatingIndexesOrAlteringColumns = false;

    private Boolean addWithEncryption = false;

    /**
     * This option is on by default, as are decryptEncryptedObjects, includeDependencies and both
     * existence-check flags. These defaults hold only when the no-argument constructor is used.
     */
    private Boolean considerNextFilegroupInPartitionSchemes = true;

    private Boolean decryptEncryptedObjects = true;

    /**
     * When true then table column mappings are not built automatically. They will only be available if they are already configured.
     */
    private Boolean disableAutoColumnMapping = false;

    private Boolean dontUseAlterAssemblyToChangeClrObjects = false;

    /**
     * When true the scripter will ensure that when scripting a table's storage we don't change:
     * - Filegroup / Partition Scheme or Field
     * - Text Image On Filegroup
     * - File Stream On Filegroup
     * - Locking Escalation (WITH (LOCK_ESCALATION)
     * - System Versioning (WITH (SYSTEM_VESIONING)
     * Without the same thing in the target database.
     */
    private Boolean forbidDuplicateTableStorageSettings = false;

    private Boolean forceColumnOrder = false;

    private Boolean ignoreMigrationScripts = false;

    private Boolean includeDependencies = true;

    private Boolean includeRoleExistenceChecks = true;

    private Boolean includeSchemaExistenceChecks = true;

    /**
     * When true all fulltext full search fields will be scripted inline; as if the script was taken from Generate Scripts in SSMS with the 'For Full Text Indexes' option set to False.
     */
    private Boolean inlineFulltextFields = false;

    /**
     * When true the primary key and default constraints for a table will be scripted inline; with the column where possible or in the table definition otherwise. When true then foreign keys and check constraints are always added in the table definition.
     * <p>
     * This option may be overridden in special cases, such as where a check or foreign key constraint references a table valued function (which cannot de defined until the constraint is created) or where the check or foreign key constraint is referenced by a schemabound function or view (as if an inline constraint is the alter function or view must be defined first, but this is not allowed since the function or view depends on the constraint).
     * <p>
     * Inline constraints means that constraints can only be scripted when creating the object.
     */
    private Boolean inlineTableObjects = false;

    private Boolean useCaseSensitiveObjectDefinition = false;

    private Boolean useDatabaseCompatibilityLevel = false;

    private Boolean useSetStatementsInScriptDatabaseInfo = false;

    private Boolean writeAssembliesAsDlls = false;
}
