/*
 * Stand-in for the replication host's Op: an operation's columns in the table's column order.
 */
package oracle.goldengate.datasource.adapt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;

public class Op implements Iterable<Col> {
    private final DsOperation operation;
    private final List<Col> cols = new ArrayList<>();

    public Op(DsOperation operation, TableMetaData tableMetaData, DsConfiguration config) {
        this.operation = operation;
        for (ColumnMetaData meta : tableMetaData.getColumnMetaData()) {
            cols.add(new Col(meta, operation.getBefore(), operation.getAfter()));
        }
    }

    public DsOperation.OpType getOpType() {
        return operation.getOperationType();
    }

    @Override
    public Iterator<Col> iterator() {
        return cols.iterator();
    }
}
