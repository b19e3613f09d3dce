/*
 * Runs an external command in a given folder and writes each line of its output to the shared
 * logger.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import whitesource.analysis.utils.LoggerQueueSingleton;

// runs a command in a folder and logs its output; a non-zero exit is logged, not thrown
public class CommandRunner {
    private final String dir;
    private final String[] command;

    public CommandRunner(String dir, String... command) {
        this.dir = dir;
        this.command = command;
    }

    public void run() throws IOException, InterruptedException {
        LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
        // Standard error is merged into standard output, so one reader drains both streams.
        Process process = new ProcessBuilder(command).directory(new File(dir)).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // The output is read fully before waitFor, so a full pipe cannot block the process.
            reader.lines().forEach(line -> logger.safeLogInfo(line, CommandRunner.class));
        }
        int exitCode = process.waitFor();
        // The exit code is only logged, so callers never see a failure.
        logger.safeLogInfo(Arrays.toString(command) + " exited with " + exitCode, CommandRunner.class);
    }
}
