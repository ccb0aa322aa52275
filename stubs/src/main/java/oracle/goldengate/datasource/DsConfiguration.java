/*
 * Stand-in for the replication host's DsConfiguration: the handler only passes it on.
 */
package oracle.goldengate.datasource;

public class DsConfiguration {
}
