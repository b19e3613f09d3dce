// Stand-in for the outside library of this package, written from its callers in this project.
package org.whitesource.analysis.ar.nodes;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Position {
    private int line;
}
