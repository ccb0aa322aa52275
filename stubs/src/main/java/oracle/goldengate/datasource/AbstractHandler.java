/*
 * Stand-in for the replication host's AbstractHandler: keeps the configuration and metadata
 * given to init and answers OK to every event.
 */
package oracle.goldengate.datasource;

import oracle.goldengate.datasource.meta.DsMetaData;

public abstract class AbstractHandler implements DataSourceListener {
    private DsConfiguration config;
    private DsMetaData metaData;
    private String mode;

    @Override
    public void init(DsConfiguration conf, DsMetaData metaData) {
        this.config = conf;
        this.metaData = metaData;
    }

    public DsConfiguration getConfig() {
        return config;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    @Override
    public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
        return GGDataSource.Status.OK;
    }

    @Override
    public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
        return GGDataSource.Status.OK;
    }

    @Override
    public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
        return GGDataSource.Status.OK;
    }

    @Override
    public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) {
        return GGDataSource.Status.OK;
    }

    @Override
    public void destroy() {
    }
}
