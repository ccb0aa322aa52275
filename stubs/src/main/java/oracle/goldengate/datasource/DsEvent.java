/*
 * Stand-in for the replication host's DsEvent: the handler only passes it on.
 */
package oracle.goldengate.datasource;

public class DsEvent {
}
