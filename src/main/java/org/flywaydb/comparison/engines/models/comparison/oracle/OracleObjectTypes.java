/*
 * Maps each Oracle object type between the identifier the comparison engine uses and a readable
 * label, and builds lookup maps in either direction. Both static methods stream values() into a
 * new map on every call, so a caller that needs many lookups should keep the returned map.
 * Collectors.toMap throws IllegalStateException on a repeated key, so every engine name and every
 * label must stay unique or the matching method fails when called.
 */
package org.flywaydb.comparison.engines.models.comparison.oracle;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Lombok generates getEngineName and getFlywayName, which the map builders use as method
 * references.
 */
@Getter
public enum OracleObjectTypes {
    CHECK_CONSTRAINT("CheckConstraint", "Check constraint"),
    CLUSTERING_COLUMN("ClusteringColumn", "Clustering column"),
    CLUSTERING("Clustering", "Clustering"),
    /**
     * Keys are matched as exact, case-sensitive strings, so the engine name keeps its plural form
     * "ClusteringJoins" while the label is singular.
     */
    CLUSTERING_JOINS("ClusteringJoins", "Clustering join"),
    COLUMN("Column", "Column"),
    DATABASE_LINK("DatabaseLink", "Database link"),
    DATABASE_OBJECT_STORAGE("DatabaseObjectStorage", "Database object storage"),
    DATATYPE("Datatype", "Datatype"),
    EXTERNAL_INFORMATION("ExternalInformation", "External information"),
    FOREIGN_KEY_CONSTRAINT("ForeignKeyConstraint", "Foreign key constraint"),
    FUNCTION("Function", "Function"),
    HEAP_TABLE_PARTITION("HeapTablePartition", "Heap table partition"),
    HEAP_TABLE_STORAGE("HeapTableStorage", "Heap table storage"),
    HEAP_TABLE_SUBPARTITION("HeapTableSubpartition", "Heap table subpartition"),
    ILM_POLICY("IlmPolicy", "ILM policy"),
    INDEX("Index", "Index"),
    INDEX_CONSTRAINT("IndexConstraint", "Index constraint"),
    INDEX_PARTITION("IndexPartition", "Index partition"),
    INDEX_STORAGE("IndexStorage", "Index storage"),
    INDEX_SUBPARTITION("IndexSubpartition", "Index subpartition"),
    IOT_PARTITION("IotPartition", "IOT partition"),
    JOB("Job", "Job"),
    LOB_PARTITION("LobPartition", "LOB partition"),
    LOB_SUBPARTITION("LobSubpartition", "LOB subpartition"),
    LOG_GROUP("LogGroup", "Log group"),
    MATERIALIZED_VIEW("MaterializedView", "Materialized view"),
    MATERIALIZED_VIEW_LOG("MaterializedViewLog", "Materialized view log"),
    NESTED_TABLE("NestedTable", "Nested table"),
    PACKAGE("Package", "Package"),
    PACKAGE_BODY("PackageBody", "Package body"),
    PERIOD_FOR("PeriodFor", "Period for"),
    PRIVILEGE("Privilege", "Privilege"),
    PROCEDURE("Procedure", "Procedure"),
    PROG_UNIT_PRIVILEGE("ProgUnitPrivilege", "Program unit privilege"),
    PUBLIC_SYNONYM("PublicSynonym", "Public synonym"),
    QUEUE("Queue", "Queue"),
    QUEUE_TABLE("QueueTable", "Queue table"),
    REF_CONSTRAINT("RefConstraint", "Reference constraint"),
    ROLE("Role", "Role"),
    SCHEDULE("Schedule", "Schedule"),
    SEGMENT_STORAGE("SegmentStorage", "Segment storage"),
    SEQUENCE("Sequence", "Sequence"),
    STORAGE("Storage", "Storage"),
    SUBPARTITION("Subpartition", "Subpartition"),
    SYNONYM("Synonym", "Synonym"),
    SYSTEM_PRIVILEGE("SystemPrivilege", "System privilege"),
    TABLE("Table", "Table"),
    TRIGGER("Trigger", "Trigger"),
    TYPE("Type", "Type"),
    USER("User", "User"),
    /**
     * The engine name is plural and the label singular, so a lookup must use the exact string on
     * the side it starts from.
     */
    USER_OBJECT_PRIVILEGES("UserObjectPrivileges", "User object privilege"),
    USER_PROG_UNIT_PRIVILEGES("UserProgUnitPrivileges", "User program unit privilege"),
    USER_ROLE_PRIVILEGES("UserRolePrivileges", "User role privilege"),
    USER_SYSTEM_PRIVILEGES("UserSystemPrivileges", "User system privilege"),
    VIEW("View", "View"),
    VIEW_CONSTRAINT("ViewConstraint", "View constraint");

    /**
     * Identifier in the engine's form, such as "IlmPolicy", and the key of engineToFlywayMap.
     */
    private final String engineName;
    /**
     * Readable label, such as "ILM policy", and the key of flywayToEngineMap.
     */
    private final String flywayName;
    OracleObjectTypes(String engineName, String flywayName){
        this.engineName = engineName;
        this.flywayName = flywayName;
    }

    /**
     * Builds a new map on each call, keyed by engine name, so "RefConstraint" gives "Reference
     * constraint". An unknown key returns null from get.
     */
    public static Map<String, String> engineToFlywayMap(){
        return Arrays.stream(OracleObjectTypes.values())
                .collect(Collectors.toMap(OracleObjectTypes::getEngineName, OracleObjectTypes::getFlywayName));
    }

    /**
     * Reverse of engineToFlywayMap, so "Reference constraint" gives "RefConstraint". A repeated
     * label would throw IllegalStateException here, and only when this method runs, not when the
     * class loads.
     */
    public static Map<String, String> flywayToEngineMap(){
        return Arrays.stream(OracleObjectTypes.values())
                .collect(Collectors.toMap(OracleObjectTypes::getFlywayName, OracleObjectTypes::getEngineName));
    }
}
