/*
 * Locates the bundled Python scripts on the class path.
 */
package unnamed;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;

// the bundled Python scripts, and where they are copied to
public class ResourceExtractor {
    public static final ResourceExtractor INSTANCE = new ResourceExtractor();

    public Path outputDir;

    // true when the bundled "python" folder is a folder on the class path
    public static boolean canExtract() throws URISyntaxException {
        URL url = ResourceExtractor.class.getResource("/python");
        // Only a folder on disk qualifies; resources read from inside a jar do not.
        return url != null && "file".equals(url.getProtocol()) && new File(url.toURI()).isDirectory();
    }

    public static File getSourceDir() throws URISyntaxException {
        // Call canExtract first: a missing folder or a non-file URL makes this throw.
        return new File(ResourceExtractor.class.getResource("/python").toURI());
    }
}
