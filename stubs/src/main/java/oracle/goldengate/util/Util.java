/*
 * Stand-in for the replication host's Util: only newInstance.
 */
package oracle.goldengate.util;

public class Util {
    /** A new instance through the no-argument constructor; any failure is a ConfigException. */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError ex) {
            throw new ConfigException("Unable to create an instance of " + className, ex);
        }
    }
}
