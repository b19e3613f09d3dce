/*
 * Copies the matching files of a source tree into an output folder and keeps the tree's layout.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileCollector {
    // copies the files whose names the filter accepts, with their relative folders
    public static Path collect(String sourceDir, Predicate<String> fileNameFilter, Path outputDir) throws IOException {
        Path source = Paths.get(sourceDir);
        List<Path> files;
        // The walk stream holds open folder handles, so it is closed before any copying.
        try (Stream<Path> walk = Files.walk(source)) {
            files = walk.filter(Files::isRegularFile)
                    .filter(file -> fileNameFilter.test(file.getFileName().toString()))
                    .collect(Collectors.toList());
        }
        for (Path file : files) {
            // Example: source "/src", file "/src/a/b.py" and output "/out" give "/out/a/b.py".
            Path target = outputDir.resolve(source.relativize(file));
            Files.createDirectories(target.getParent());
            // Existing targets are overwritten, so collecting into the same folder twice does not
            // fail.
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return outputDir;
    }
}
