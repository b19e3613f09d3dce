/*
 * Reads the resolved dependency list that the rest of the analysis starts from.
 */
package unnamed;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import org.whitesource.agent.api.model.DependencyInfo;

/*
 * Stands for the host's pip resolution: reads the resolved dependencies (artifact id, sha1,
 * module to path) from a JSON file.
 */
public class DependencyResolver {
    private final File dependenciesJson;

    public DependencyResolver(File dependenciesJson) {
        this.dependenciesJson = dependenciesJson;
    }

    public List<DependencyInfo> resolve() throws IOException {
        try (Reader reader = new FileReader(dependenciesJson)) {
            // The TypeToken keeps the element type, so Gson builds DependencyInfo objects and not
            // plain maps. The reader is closed after parsing.
            return new Gson().fromJson(reader, new TypeToken<List<DependencyInfo>>() { }.getType());
        }
    }
}
