/*
 * Reads the import graph from the .dot files in a folder and caches it after the first read.
 */
package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

// the import graph that the exporter writes as .dot files into a folder
public class ScanScope {
    /**
     * Captures the two quoted node names of an edge line, such as "a.py" -> "b.py".
     */
    private static final Pattern EDGE = Pattern.compile("\"([^\"]*)\"\\s*->\\s*\"([^\"]*)\"");
    private final File dotsFolder;
    private Map<String, Set<String>> edges;

    public ScanScope(File dotsFolder) {
        this.dotsFolder = dotsFolder;
    }

    // "A" -> "B" for A imports B: A maps to B; read on the first ask, which comes after the exporter ran
    @SneakyThrows
    public Map<String, Set<String>> getEdges() {
        // The cache means .dot files written after the first call are never read.
        if (edges != null) {
            return edges;
        }
        edges = new HashMap<>();
        // listFiles gives null for a missing folder, which is read as no files.
        File[] dots = dotsFolder.listFiles((dir, name) -> name.endsWith(".dot"));
        for (File dot : dots == null ? new File[0] : dots) {
            for (String line : Files.readAllLines(dot.toPath())) {
                Matcher edge = EDGE.matcher(line);
                // find takes only the first edge on a line.
                if (edge.find()) {
                    edges.computeIfAbsent(edge.group(1), k -> new HashSet<>()).add(edge.group(2));
                }
            }
        }
        return edges;
    }
}
