/*
 * Stand-in for the replication host's HandlerFactory: what the host calls to create a handler.
 */
package oracle.goldengate.datasource;

public abstract class HandlerFactory {
    public abstract DataSourceListener instantiateHandler();
}
