/*
 * Stand-in for the replication host's GGDataSource: only the status a handler returns.
 */
package oracle.goldengate.datasource;

public class GGDataSource {
    public enum Status {
        OK,
        ABEND
    }
}
