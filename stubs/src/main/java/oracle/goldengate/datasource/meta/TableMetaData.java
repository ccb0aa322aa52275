/*
 * Stand-in for the replication host's TableMetaData. A table without a key column has a pseudo
 * key: then every column counts as a key column.
 */
package oracle.goldengate.datasource.meta;

import java.util.ArrayList;
import java.util.List;

public class TableMetaData {
    private final TableName tableName;
    private final List<ColumnMetaData> columns = new ArrayList<>();
    private final boolean pseudoKey;

    public TableMetaData(TableName tableName, List<ColumnMetaData> columns) {
        this.tableName = tableName;
        this.pseudoKey = columns.stream().noneMatch(ColumnMetaData::isKeyCol);
        for (ColumnMetaData column : columns) {
            this.columns.add(pseudoKey
                    ? new ColumnMetaData(column.getOriginalColumnName(), column.getDataType(), true)
                    : column);
        }
    }

    public TableName getTableName() {
        return tableName;
    }

    public int getNumColumns() {
        return columns.size();
    }

    public int getNumKeyColumns() {
        return (int) columns.stream().filter(ColumnMetaData::isKeyCol).count();
    }

    public boolean isPseudoKey() {
        return pseudoKey;
    }

    public List<ColumnMetaData> getColumnMetaData() {
        return columns;
    }
}
