// Stand-in for the outside library of this package, written from its callers in this project.
package org.whitesource.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;

// a declaration (function, method, class or file), the calls it makes and the types they reach
@Getter
public class ARType {
    private final String name;
    private final Position position;
    private final List<ARType> declarations = new ArrayList<>();
    private final Set<ARType> targets = new LinkedHashSet<>();
    // each call as [absolute file, dotted name in that file]
    private final List<List<String>> calls = new ArrayList<>();
    @Getter(lombok.AccessLevel.NONE)
    private final ARFile file;

    public ARType(String name, Position position, ARFile file) {
        this.name = name;
        this.position = position;
        this.file = file;
    }

    public ARFile getARFile() {
        return file;
    }

    // the declaration of that name, or null
    public ARType getAccessibleType(String name) {
        return declarations.stream().filter(t -> t.getName().equals(name)).findFirst().orElse(null);
    }
}
