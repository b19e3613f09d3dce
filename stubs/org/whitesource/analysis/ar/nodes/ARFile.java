// Stand-in for the outside library of this package, written from its callers in this project.
package org.whitesource.analysis.ar.nodes;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public class ARFile extends ARType {
    private final String filepath;
    // each imported name as [absolute file, dotted name in that file]
    private final Map<String, List<String>> imports = new HashMap<>();

    public ARFile(String filepath) {
        super(new File(filepath).getName(), null, null);
        this.filepath = filepath;
    }

    @Override
    public ARFile getARFile() {
        return this;
    }
}
