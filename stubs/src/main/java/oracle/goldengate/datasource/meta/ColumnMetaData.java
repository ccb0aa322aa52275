/*
 * Stand-in for the replication host's ColumnMetaData.
 */
package oracle.goldengate.datasource.meta;

public class ColumnMetaData {
    private final String name;
    private final DsType dataType;
    private final boolean keyCol;

    public ColumnMetaData(String name, DsType dataType, boolean keyCol) {
        this.name = name;
        this.dataType = dataType;
        this.keyCol = keyCol;
    }

    public String getOriginalColumnName() {
        return name;
    }

    public DsType getDataType() {
        return dataType;
    }

    public boolean isKeyCol() {
        return keyCol;
    }
}
