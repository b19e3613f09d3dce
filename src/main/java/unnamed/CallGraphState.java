package unnamed;

import java.util.HashSet;
import java.util.Set;

import org.whitesource.analysis.ar.nodes.ARType;

// state shared by the call graph builders of one entry file
public class CallGraphState {
    // the types whose calls were all followed
    public Set<ARType> visitedTypes = new HashSet<>();
}
