/*
 * Maps each SQL Server object type between its engine identifier and a readable label, and builds
 * a new lookup map in either direction on each call. Collectors.toMap rejects repeated keys with
 * IllegalStateException, so engine names and labels must each stay unique for both methods to
 * work.
 */
package org.flywaydb.comparison.engines.models.comparison.sqlserver;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public enum SqlServerObjectTypes {
    ASYMMETRIC_KEY("AsymmetricKey", "Asymmetric key"),
    CERTIFICATE("Certificate", "Certificate"),
    CHECK_CONSTRAINT("CheckConstraint", "Check constraint"),
    CLR_ASSEMBLY("ClrAssembly", "CLR assembly"),
    CLR_FILE("ClrFile", "CLR file"),
    CONTRACT("Contract", "Contract"),
    DDL_TRIGGER("DdlTrigger", "DDL trigger"),
    DEFAULT("Default", "Default"),
    DEFAULT_CONSTRAINT("DefaultConstraint", "Default constraint"),
    EDGE_CONSTRAINT("EdgeConstraint", "Edge constraint"),
    EVENT_NOTIFICATION("EventNotification", "Event notification"),
    EXTENDED_PROPERTY("ExtendedProperty", "Extended property"),
    FIELD("Field", "Field"),
    FILE_TABLE("FileTable", "File table"),
    FILTER("Filter", "Filter"),
    FILTERABLE_OBJECT_ID("FilterableObjectId", "Filterable object ID"),
    FOREIGN_KEY("ForeignKey", "Foreign key"),
    FULL_TEXT_CATALOG("FullTextCatalog", "Full text catalog"),
    FULL_TEXT_STOPLIST("FullTextStoplist", "Full text stoplist"),
    FUNCTION("Function", "Function"),
    INDEX("Index", "Index"),
    MESSAGE_TYPE("MessageType", "Message type"),
    /**
     * Entries are not in alphabetical order, but order only affects values(), not what the maps
     * contain.
     */
    EXTERNAL_DATA_SOURCE("ExternalDataSource", "External data source"),
    EXTERNAL_FILE_FORMAT("ExternalFileFormat", "External file format"),
    SECURITY_POLICY("SecurityPolicy", "Security policy"),
    EXTERNAL_TABLE("ExternalTable", "External table"),
    INDEX_FIELD("IndexField", "Index field"),
    XML_INDEX("XmlIndex", "XML index"),
    PARTITION_FUNCTION("PartitionFunction", "Partition function"),
    PARTITION_SCHEME("PartitionScheme", "Partition scheme"),
    QUEUE("Queue", "Queue"),
    RELATIONAL_INDEX("RelationalIndex", "Relational index"),
    ROLE("Role", "Role"),
    ROUTE("Route", "Route"),
    RULE("Rule", "Rule"),
    SCHEMA("Schema", "Schema"),
    SEARCH_PROPERTY_LIST("SearchPropertyList", "Search property list"),
    SEQUENCE("Sequence", "Sequence"),
    SERVICE("Service", "Service"),
    SERVICE_BINDING("ServiceBinding", "Service binding"),
    SPATIAL_INDEX("SpatialIndex", "Spatial index"),
    STATISTICS("Statistics", "Statistics"),
    /**
     * This is the one entry whose label is not derived from its engine name, so flywayToEngineMap
     * maps "Procedure" to "StoredProcedure". Adding another entry labelled "Procedure" would make
     * that method throw.
     */
    STORED_PROCEDURE("StoredProcedure", "Procedure"),
    SYMMETRIC_KEY("SymmetricKey", "Symmetric key"),
    SYNONYM("Synonym", "Synonym"),
    TABLE("Table", "Table"),
    TRIGGER("Trigger", "Trigger"),
    USER("User", "User"),
    USER_DEFINED_TYPE("UserDefinedType", "User defined type"),
    VIEW("View", "View"),
    XML_SCHEMA_COLLECTION("XmlSchemaCollection", "XML schema collection");

    /**
     * Engine identifier, and the key of engineToFlywayMap.
     */
    private final String engineName;
    /**
     * Readable label, and the key of flywayToEngineMap.
     */
    private final String flywayName;

    SqlServerObjectTypes(String engineName, String flywayName){
        this.engineName = engineName;
        this.flywayName = flywayName;
    }

    /**
     * Keyed by engine name, for example "XmlIndex" maps to "XML index". The map is rebuilt on
     * every call.
     */
    public static Map<String, String> engineToFlywayMap(){
        return Arrays.stream(SqlServerObjectTypes.values())
                .collect(Collectors.toMap(SqlServerObjectTypes::getEngineName, SqlServerObjectTypes::getFlywayName));
    }

    /**
     * Keyed by label, for example "Full text catalog" maps to "FullTextCatalog".
     */
    public static Map<String, String> flywayToEngineMap(){
        return Arrays.stream(SqlServerObjectTypes.values())
                .collect(Collectors.toMap(SqlServerObjectTypes::getFlywayName, SqlServerObjectTypes::getEngineName));
    }
}
