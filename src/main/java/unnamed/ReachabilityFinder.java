/*
 * Computes the files reachable from the project in the import graph, grouped under the root folder
 * each file belongs to. It runs a breadth-first walk from every project node, then files project
 * nodes under the project folder and library nodes under the first dependency path that contains
 * them.
 */
package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

public class ReachabilityFinder {
    // the nodes reached from the project's nodes along the edges: project nodes under the project
    // folder, library nodes under the dependency path that holds them
    @SneakyThrows
    public static Map<ModulePath, Set<String>> find(String sourcePath, ScanScope scope, Map<Path, String> dependencyPaths) {
        File projectDir = new File(sourcePath).getCanonicalFile();
        if (projectDir.isFile()) {
            projectDir = projectDir.getParentFile();
        }
        String projectPrefix = projectDir.getName() + File.separator;
        Map<String, Set<String>> edges = scope.getEdges();
        ArrayDeque<String> queue = new ArrayDeque<>();
        // The seeds are project nodes that import something, since only keys of the edge map are
        // scanned.
        edges.keySet().stream().filter(node -> node.startsWith(projectPrefix)).forEach(queue::add);
        Set<String> reached = new HashSet<>(queue);
        while (!queue.isEmpty()) {
            // A node that imports nothing has no entry, so the empty default ends its branch.
            for (String next : edges.getOrDefault(queue.poll(), new HashSet<>())) {
                if (reached.add(next)) {
                    queue.add(next);
                }
            }
        }

        Map<ModulePath, Set<String>> reachable = new HashMap<>();
        for (String node : reached) {
            Path root = projectDir.toPath();
            if (!node.startsWith(projectPrefix)) {
                // The first dependency path that contains the node wins. The dependency map's key
                // order decides between nested paths.
                root = dependencyPaths.keySet().stream().filter(Paths.get(node)::startsWith).findFirst().orElse(null);
            }
            // Library nodes under no dependency path are dropped.
            if (root != null) {
                reachable.computeIfAbsent(new ModulePath(root), k -> new HashSet<>()).add(node);
            }
        }
        return reachable;
    }
}
