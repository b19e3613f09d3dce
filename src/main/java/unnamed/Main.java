/*
 * Command-line entry point. It builds a scan context with a fresh temporary work folder and the
 * given dependency file, then checks that the first argument is a pip project. It reads the
 * vulnerable elements from JSON, runs analyze, and prints the result and the status map together
 * as pretty-printed JSON.
 */
package unnamed;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/*
 * Does the host's part: Main <requirements.txt or project folder> <dependencies.json> <vulnerabilities.json>
 * analyzes the project and prints the result and the status map as JSON.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Main <requirements.txt or project folder> <dependencies.json> <vulnerabilities.json>");
            System.exit(1);
        }
        // Each run gets a new temporary folder, so the .dot and out folders of earlier runs are
        // never mixed in.
        ScanContext context = new ScanContext(args[0], Files.createTempDirectory("python-analysis").toString(),
                new DependencyResolver(new File(args[1])));
        PythonDependencyAnalyzer analyzer = new PythonDependencyAnalyzer(context, new AnalyzerSettings());
        if (!analyzer.isRelevantFile(new File(args[0]))) {
            System.err.println(args[0] + " is not a pip project: give its requirements file or its folder");
            System.exit(1);
        }
        AnalysisVulnerabilityElements elements;
        try (Reader reader = new FileReader(args[2])) {
            elements = new Gson().fromJson(reader, AnalysisVulnerabilityElements.class);
        }
        // The insertion order puts "result" before "status" in the printed JSON.
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("result", analyzer.analyze(elements));
        // Called after analyze, so it gives the run's map, creating it empty if nothing asked for
        // it earlier.
        output.put("status", analyzer.createStatusMap());
        System.out.println(new GsonBuilder().setPrettyPrinting().create().toJson(output));
    }
}
