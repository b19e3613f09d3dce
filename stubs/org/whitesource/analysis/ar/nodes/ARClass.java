// Stand-in for the outside library of this package, written from its callers in this project.
package org.whitesource.analysis.ar.nodes;

public class ARClass extends ARType {
    public ARClass(String name, Position position, ARFile file) {
        super(name, position, file);
    }
}
