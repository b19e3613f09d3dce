/*
 * Rewrites the element strings of a library's vulnerable elements after they are matched.
 */
package unnamed;

import java.util.Set;

import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;

public class ElementRecorder {
    // sets each element named by a pair's first to its second
    public static void record(AnalysisLibVulnerableElement lib, Set<Pair<String, String>> matches) {
        // Strings are compared whole, and each pair rewrites every element equal to its first.
        matches.forEach(match -> lib.getElements().stream()
                .filter(ve -> ve.getElement().equals(match.first))
                .forEach(ve -> ve.setElement(match.second)));
    }
}
