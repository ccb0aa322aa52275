/*
 * Stand-in for the replication host's default key generator: the key columns' values in column
 * order joined by the delimiter, from the before image when the flag is true and from the after
 * image when it is false, each falling back to the other image for a column that lacks one.
 */
package oracle.goldengate.datasource;

import java.util.StringJoiner;

import oracle.goldengate.datasource.adapt.Col;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.TableMetaData;

public class OGGPrimaryKeyImpl implements OGGPrimaryKey {
    private final String delimiter;

    public OGGPrimaryKeyImpl(String delimiter) {
        this.delimiter = delimiter;
    }

    @Override
    public String getKey(TableMetaData tableMetaData, Op op, boolean skipRowIdentifier) {
        StringJoiner key = new StringJoiner(delimiter);
        for (Col col : op) {
            if (!col.getMeta().isKeyCol()) {
                continue;
            }
            boolean fromBefore = skipRowIdentifier ? col.hasBeforeValue() : !col.hasAfterValue();
            key.add(String.valueOf(fromBefore ? col.getBeforeValue() : col.getAfterValue()));
        }
        return key.toString();
    }
}
