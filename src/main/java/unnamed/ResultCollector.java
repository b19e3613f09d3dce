/*
 * Merges the vulnerable elements of each found result into one shared result, which analyze
 * returns.
 */
package unnamed;

import whitesource.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

// gathers the results found into one
public class ResultCollector {
    private final GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();

    public void add(GlobalVulnerabilityAnalysisResult found) {
        // Only the vulnerable elements are appended; the other fields of found are not copied.
        result.append(found.getVulnerableElements());
    }

    public GlobalVulnerabilityAnalysisResult getResult() {
        return result;
    }
}
