/*
 * Stand-in for the replication host's DsOperation: one row operation with its before and after
 * images (column name to value text; a null value is a NULL, an absent name a missing column;
 * a null image is none) and the trail header's values.
 */
package oracle.goldengate.datasource;

import java.util.Map;

import oracle.goldengate.datasource.meta.TableMetaData;

public class DsOperation {
    public enum OpType {
        DO_INSERT,
        DO_UPDATE,
        DO_PK_UPDATE,
        DO_DELETE,
        DO_TRUNCATE;

        public boolean isInsert() {
            return this == DO_INSERT;
        }

        /** A primary-key update is an update too. */
        public boolean isUpdate() {
            return this == DO_UPDATE || this == DO_PK_UPDATE;
        }

        public boolean isPkUpdate() {
            return this == DO_PK_UPDATE;
        }

        public boolean isDelete() {
            return this == DO_DELETE;
        }

        public boolean isTruncate() {
            return this == DO_TRUNCATE;
        }
    }

    private final OpType opType;
    private final TableMetaData tableMetaData;
    private final Map<String, String> before;
    private final Map<String, String> after;
    private final Map<String, String> fileHeader;

    public DsOperation(OpType opType, TableMetaData tableMetaData, Map<String, String> before,
                       Map<String, String> after, Map<String, String> fileHeader) {
        this.opType = opType;
        this.tableMetaData = tableMetaData;
        this.before = before;
        this.after = after;
        this.fileHeader = fileHeader;
    }

    public OpType getOperationType() {
        return opType;
    }

    public TableMetaData getTableMetaData() {
        return tableMetaData;
    }

    public Map<String, String> getBefore() {
        return before;
    }

    public Map<String, String> getAfter() {
        return after;
    }

    /** The trail file header's values live in the group GGFILEHEADER; null when absent. */
    public String getEnv(String group, String name) {
        return "GGFILEHEADER".equals(group) ? fileHeader.get(name) : null;
    }
}
