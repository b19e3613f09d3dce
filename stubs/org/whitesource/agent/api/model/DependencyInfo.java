// Stand-in for the outside library of this package, written from its callers in this project.
package org.whitesource.agent.api.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

// a resolved dependency: its artifact id, sha1, and the paths of the modules it installs
@Getter
@AllArgsConstructor
public class DependencyInfo {
    private String artifactId;
    private String sha1;
    private Map<String, String> dependencyModulesToPaths;
}
