/*
 * Decides which files the call graph builder may parse, from two predicates.
 */
package unnamed;

import java.io.File;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;

// tells the call graph builder which files it may parse
@AllArgsConstructor
public class TargetSelector {
    final Predicate<File> canLeadToVulnerability;
    final Predicate<File> isVulnerable;

    boolean selects(File file) {
        // A file passes when either predicate accepts it.
        return canLeadToVulnerability.test(file) || isVulnerable.test(file);
    }
}
