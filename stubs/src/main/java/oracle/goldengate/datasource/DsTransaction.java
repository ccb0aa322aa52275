/*
 * Stand-in for the replication host's DsTransaction: the handler only passes it on.
 */
package oracle.goldengate.datasource;

public class DsTransaction {
}
