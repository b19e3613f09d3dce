/*
 * Reads settings from JVM system properties, so -Dpython=/usr/bin/python3 chooses the interpreter.
 */
package unnamed;

public class Settings {
    // the system property of that name, or the default
    public static String getOrDefault(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
