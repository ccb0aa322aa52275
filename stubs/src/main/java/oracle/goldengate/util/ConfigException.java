/*
 * Stand-in for the replication host's ConfigException: a configuration that cannot work.
 */
package oracle.goldengate.util;

public class ConfigException extends RuntimeException {
    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
