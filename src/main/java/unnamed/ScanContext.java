/*
 * Holds one scan's inputs and the progress reached so far.
 */
package unnamed;

import lombok.Getter;

// what the host hands an analyzer: the source path, a work folder and its dependency resolver
@Getter
public class ScanContext {
    private final String sourcePath;
    public final String workDir;
    /**
     * Typed as Object; Main passes a DependencyResolver.
     */
    private final Object resolver;
    // progress reached before the call graphs are built
    public int progressTotal;

    public ScanContext(String sourcePath, String workDir, Object resolver) {
        this.sourcePath = sourcePath;
        this.workDir = workDir;
        this.resolver = resolver;
    }
}
