/*
 * Builds a tiny application that calls requests.get, plus a hand-written requests package on disk.
 * It then runs PythonDependencyAnalyzer against a dependency list and a vulnerability list for
 * that package. The test checks two outputs of the same analyzer: the vulnerable elements kept
 * under sha1 abc, each with its chain of invocations back to application code, and the status map
 * from createStatusMap. Element and invocation JSON is compared as text, so the helpers must
 * produce exactly what Gson writes.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

// runs the whole analysis, Python scripts and virtualenv included, on a small project and library
class AnalyzeTest {
    @TempDir
    Path tempDir;

    /**
     * Creates any missing parent folders first, so nested paths such as site/requests/api.py can
     * be written directly; each argument becomes one line, so the nth argument sits on line n,
     * which the asserted line numbers depend on.
     */
    private Path write(Path dir, String path, String... lines) throws IOException {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.write(file, List.of(lines));
    }

    /**
     * Field order and spacing must match Gson's output for an invocation, since results are
     * compared as serialized strings.
     */
    private static String invocation(String level, String name, String file, int line) {
        return String.format("{\"level\":\"%s\",\"name\":\"%s\",\"file\":\"%s\",\"line\":%d}", level, name, file, line);
    }

    /**
     * Every expected element has a single trace under CVE-1, whose invocations run from the
     * vulnerable member outward to the application call.
     */
    private static String element(String name, String... invocations) {
        return "{\"name\":\"" + name + "\",\"vulnerableTraces\":[{\"vulnerability\":\"CVE-1\",\"invocations\":["
                + String.join(",", invocations) + "]}]}";
    }

    @Test
    void tracesTheReachedElementsBackToTheApplication() throws Exception {
        // Uses the real path of the temporary folder, with symbolic links resolved, so the module
        // path written into dependencies.json has the same form as paths taken from the files
        // beneath it.
        Path dir = tempDir.toRealPath();
        // The space in the project folder name puts a path containing a space through the whole
        // analysis.
        write(dir, "my proj/requirements.txt", "requests");
        write(dir, "my proj/app.py", "import requests", "", "", "def fetch(url):", "    return requests.get(url)");
        write(dir, "site/requests/__init__.py", "from .api import get");
        write(dir, "site/requests/api.py", "from .sessions import Session", "", "", "def request(method, url):",
                "    return Session()", "", "", "def get(url):", "    return request(\"get\", url)");
        write(dir, "site/requests/sessions.py", "class Session:", "    def __init__(self):", "        self.prepare()",
                "", "    def prepare(self):", "        return 1");
        // hidden is listed as vulnerable but nothing calls it, so it must not appear in the
        // result.
        write(dir, "site/requests/unused.py", "def hidden():", "    return 1");
        // Maps sha1 abc to the requests module folder under site, linking the vulnerability data
        // to the files written above.
        write(dir, "dependencies.json", "[{\"artifactId\": \"requests\", \"sha1\": \"abc\", \"dependencyModulesToPaths\": {\"requests\": \""
                + dir.resolve("site/requests") + "\"}}]");
        // CVE-1 names three elements, of which two are reachable; CVE-2 names only
        // requests.missing:x, a module with no file on disk.
        String vulnerabilities = "{\"sha1ToElements\": {\"abc\": ["
                + "{\"sha1\": \"abc\", \"artifactId\": \"requests\", \"vulnerability\": \"CVE-1\", \"elements\": [{\"element\": \"requests.api:request\"},"
                + " {\"element\": \"requests.sessions.Session:prepare\"}, {\"element\": \"requests.unused:hidden\"}]},"
                + "{\"sha1\": \"abc\", \"artifactId\": \"requests\", \"vulnerability\": \"CVE-2\", \"elements\": [{\"element\": \"requests.missing:x\"}]}]}}";

        // The context takes the requirements file, a freshly created work folder and a resolver
        // reading dependencies.json.
        ScanContext context = new ScanContext(dir.resolve("my proj/requirements.txt").toString(),
                Files.createDirectories(dir.resolve("work")).toString(), new DependencyResolver(dir.resolve("dependencies.json").toFile()));
        PythonDependencyAnalyzer analyzer = new PythonDependencyAnalyzer(context, new AnalyzerSettings());
        GlobalVulnerabilityAnalysisResult result = analyzer.analyze(new Gson().fromJson(vulnerabilities, AnalysisVulnerabilityElements.class));

        String request = invocation("EXTENSION", "request", "api.py", 4);
        String application = invocation("EXTENSION", "get", "api.py", 8) + "," + invocation("APPLICATION", "fetch", "app.py", 4);
        // Element names are rewritten from dotted module form to the file name:
        // requests.api:request becomes api.py:request, and requests.sessions.Session:prepare
        // becomes sessions.py.Session:prepare. The prepare trace runs prepare, __init__, request,
        // get, fetch.
        assertEquals(Set.of(element("api.py:request", request, application),
                        element("sessions.py.Session:prepare", invocation("EXTENSION", "prepare", "sessions.py", 5),
                                invocation("EXTENSION", "__init__", "sessions.py", 2), request, application)),
                result.getVulnerableElements().get("abc").stream().map(new Gson()::toJson).collect(Collectors.toSet()));
        // Only CVE-2 gets a status entry, NO_ELEMENTS_IN_DATABASE; neither the reached CVE-1
        // elements nor the unreached hidden element adds one.
        assertEquals(Map.of("abc", Map.of("CVE-2", VulnerabilityAnalysisResult.Status.NO_ELEMENTS_IN_DATABASE)),
                analyzer.createStatusMap());
    }
}
