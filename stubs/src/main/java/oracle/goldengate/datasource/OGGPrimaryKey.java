/*
 * Stand-in for the replication host's OGGPrimaryKey: makes a row's key text.
 */
package oracle.goldengate.datasource;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.TableMetaData;

public interface OGGPrimaryKey {
    String getKey(TableMetaData tableMetaData, Op op, boolean skipRowIdentifier);
}
