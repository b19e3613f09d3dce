// Stand-in for the outside library of this package, written from its callers in this project.
package whitesource.analysis.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.whitesource.agent.api.model.DependencyInfo;

public class Utils {
    public Map<String, DependencyInfo> mapBySha1(Collection<DependencyInfo> infos) {
        Map<String, DependencyInfo> bySha1 = new HashMap<>();
        infos.forEach(info -> bySha1.put(info.getSha1(), info));
        return bySha1;
    }
}
