// Stand-in for the outside library of this package, written from its callers in this project.
package whitesource.analysis.utils;

import java.util.Collection;

// writes its lines on stderr
public class LoggerQueueSingleton {
    private static final LoggerQueueSingleton INSTANCE = new LoggerQueueSingleton();

    public static LoggerQueueSingleton getInstance() {
        return INSTANCE;
    }

    public void safeLogInfo(String message, Class<?> source) {
        System.err.println("INFO [" + source.getSimpleName() + "] " + message);
    }

    public void safeLogInfo(Collection<?> items, String message, Class<?> source) {
        safeLogInfo(message + " " + items, source);
    }

    public void infoWithDebug(String message, Class<?> source) {
        safeLogInfo(message, source);
    }

    public void error(String message) {
        System.err.println("ERROR " + message);
    }
}
