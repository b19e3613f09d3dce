/*
 * Logs how far the scan has come as one overall percentage.
 */
package unnamed;

import whitesource.analysis.utils.LoggerQueueSingleton;

public class ProgressTracker {
    // logs the progress reached: `done` plus `percent` of the next `weight` points
    public void report(int done, double percent, int weight) {
        // Example: done 50, percent 40 and weight 50 give 50 + 40 * 50 / 100 = 70, logged as
        // "progress: 70.0%".
        LoggerQueueSingleton.getInstance().safeLogInfo(String.format("progress: %.1f%%", done + percent * weight / 100.0),
                ProgressTracker.class);
    }
}
