/*
 * Stand-in for the replication host's TableName, from "SCHEMA.TABLE" or "CATALOG.SCHEMA.TABLE".
 */
package oracle.goldengate.datasource.meta;

/**
 * Splits the name at each period; the last part names the table, the one before it the schema.
 */
public class TableName {
    private final String name;
    private final String[] parts;

    public TableName(String name) {
        this.name = name;
        this.parts = name.split("\\.");
    }

    public String getOriginalName() {
        return name;
    }

    public String getFullName() {
        return name;
    }

    public String getOriginalShortName() {
        return parts[parts.length - 1];
    }

    public String getOriginalSchemaName() {
        return parts[parts.length - 2];
    }

    public boolean hasCatalogName() {
        return parts.length > 2;
    }

    public String getOriginalCatalogName() {
        return hasCatalogName() ? parts[0] : null;
    }
}
