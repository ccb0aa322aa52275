/*
 * Stand-in for the replication host's GGException.
 */
package oracle.goldengate.util;

public class GGException extends RuntimeException {
    public GGException(String message) {
        super(message);
    }

    public GGException(String message, Throwable cause) {
        super(message, cause);
    }
}
