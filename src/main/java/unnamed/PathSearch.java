/*
 * Finds the shortest chain of call targets from a root type to the type an element location points
 * at.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.whitesource.analysis.ar.nodes.ARType;

public class PathSearch {
    // the shortest list from root along the targets to a type that the location matches, or null
    public static List<ARType> search(ARType root, ElementLocation location) {
        Map<ARType, ARType> cameFrom = new HashMap<>();
        // Mapping the root to null marks it as seen and ends the walk back along cameFrom.
        cameFrom.put(root, null);
        ArrayDeque<ARType> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            ARType type = queue.poll();
            // The queue is breadth-first, so the first match has the fewest hops from the root.
            if (location.matches(type)) {
                LinkedList<ARType> path = new LinkedList<>();
                for (ARType t = type; t != null; t = cameFrom.get(t)) {
                    path.addFirst(t);
                }
                return path;
            }
            for (ARType target : type.getTargets()) {
                // cameFrom also serves as the visited set, so cycles among targets end the search.
                if (!cameFrom.containsKey(target)) {
                    cameFrom.put(target, type);
                    queue.add(target);
                }
            }
        }
        return null;
    }
}
