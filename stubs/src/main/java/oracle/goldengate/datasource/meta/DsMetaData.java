/*
 * Stand-in for the replication host's DsMetaData: the tables' metadata by full name.
 */
package oracle.goldengate.datasource.meta;

import java.util.HashMap;
import java.util.Map;

public class DsMetaData {
    private final Map<String, TableMetaData> tables = new HashMap<>();

    public void addTableMetaData(TableMetaData tableMetaData) {
        tables.put(tableMetaData.getTableName().getFullName(), tableMetaData);
    }

    public TableMetaData getTableMetaData(String fullName) {
        return tables.get(fullName);
    }
}
