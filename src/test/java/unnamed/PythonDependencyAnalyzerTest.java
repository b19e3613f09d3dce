/*
 * Unit tests for single steps of PythonDependencyAnalyzer, each fed hand-built data instead of a
 * real scan. They cover the import-path search, the mapping of module paths to sha1s, the mapping
 * of elements to files, the filtering of vulnerable elements by reached files, and the choice of
 * relevant files. A last test runs PathSearch over a small call graph of ARFile and ARType nodes
 * built directly.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.Position;

import whitesource.analysis.utils.Utils;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;

class PythonDependencyAnalyzerTest {
    @TempDir
    Path dir;

    /**
     * The temporary folder serves as both project and work path and the resolver is null, so these
     * tests pass dependency data in directly.
     */
    private PythonDependencyAnalyzer analyzer() {
        return new PythonDependencyAnalyzer(new ScanContext(dir.toString(), dir.toString(), null), new AnalyzerSettings());
    }

    /**
     * Builds a library entry for artifact requests with the given element strings, which here take
     * the form file@Class&member*module, with an empty class part for module-level members.
     */
    private static AnalysisLibVulnerableElement lib(String sha1, String... elements) {
        AnalysisLibVulnerableElement lib = new AnalysisLibVulnerableElement(sha1, "requests");
        for (String element : elements) {
            lib.addElement(new VulnerableElement(element));
        }
        return lib;
    }

    @Test
    void findPathsGoesOnPastAnEntryPointAndStopsAtACycle() {
        // each file maps to the files that import it; a.py, entry.py and b.py import each other in a ring
        Map<String, Set<String>> importers = Map.of(
                "lib.py", Set.of("a.py"),
                "a.py", Set.of("entry.py"),
                "entry.py", Set.of("b.py"),
                "b.py", Set.of("a.py", "entry2.py"));
        Set<Set<String>> paths = new HashSet<>();
        // The search walks from lib.py up through its importers. At entry.py it records lib, a,
        // entry and keeps going to b.py. From b.py, a.py is already on the path, so that branch
        // stops, while entry2.py closes a second, longer path.
        analyzer().findPaths(new ArrayList<>(List.of("lib.py")), importers, Set.of("entry.py", "entry2.py"), paths, new HashSet<>());
        assertEquals(Set.of(Set.of("lib.py", "a.py", "entry.py"), Set.of("lib.py", "a.py", "entry.py", "b.py", "entry2.py")), paths);
    }

    @Test
    void createPathShaMapRebuildsThePathOfADottedArtifactId() {
        // For the dotted id zope.interface, the remaining segment is appended to the path mapped
        // for zope, giving /zope/site/zope/interface; requests, with no dot, keeps its mapped
        // path.
        Map<Path, String> pathShaMap = analyzer().createPathShaMap(List.of(
                new DependencyInfo("requests", "s1", Map.of("requests", "/site/requests")),
                new DependencyInfo("zope.interface", "s2", Map.of("zope", "/zope/site/zope"))));
        assertEquals(Map.of(Paths.get("/site/requests"), "s1", Paths.get("/zope/site/zope/interface"), "s2"), pathShaMap);
    }

    @Test
    void getElementFilesTakesTheModuleFileOfEachElement() {
        // Each element yields its module path plus .py: requests/api from the part after the
        // asterisk, requests/models with the trailing class Response dropped, and the bare
        // requests/utils taken as it stands.
        AnalysisLibVulnerableElement lib = lib("s1", "/site/requests/api.py@&get*requests/api",
                "/site/requests/models.py@Response&json*requests/models/Response", "requests/utils");
        assertEquals(Set.of("requests/api.py", "requests/models.py", "requests/utils.py"), analyzer().getElementFiles(lib));
    }

    @Test
    void filterVulnerableElementsKeepsTheReachedElementsOfKnownDependencies() {
        AnalysisVulnerabilityElements elements = new AnalysisVulnerabilityElements();
        // s2 is not among the known dependencies and b.py is not in the reached file set, so only
        // s1 survives, with its a.py element alone.
        elements.getSha1ToElements().put("s1", Set.of(lib("s1", "/site/a.py@&f*a", "/site/b.py@&g*b")));
        elements.getSha1ToElements().put("s2", Set.of(lib("s2", "/site/a.py@&f*a")));
        AnalysisVulnerabilityElements filtered = analyzer().filterVulnerableElements(
                List.of(new DependencyInfo("a", "s1", Map.of())), new Utils(), elements, Set.of("/site/a.py"));
        assertEquals(Set.of("s1"), filtered.getSha1ToElements().keySet());
        assertEquals(List.of("/site/a.py@&f*a"), filtered.getSha1ToElements().get("s1").iterator().next()
                .getElements().stream().map(VulnerableElement::getElement).collect(Collectors.toList()));
    }

    @Test
    void relevantFilesAreExistingRequirementsFilesAndFolders() throws IOException {
        PythonDependencyAnalyzer analyzer = analyzer();
        File requirements = Files.createFile(dir.resolve("dev-requirements.txt")).toFile();
        File setup = Files.createFile(dir.resolve("setup.py")).toFile();
        assertTrue(analyzer.isRelevantFile(requirements));
        assertTrue(analyzer.isRelevantFile(dir.toFile()));
        assertFalse(analyzer.isRelevantFile(setup));
        assertFalse(analyzer.isRelevantFile(dir.resolve("requirements.txt").toFile()));
        assertTrue(analyzer.acceptsFile(dir.resolve("requirements.txt").toFile()));
        assertFalse(analyzer.acceptsFile(setup));
    }

    /**
     * Adds the node to its owner's declarations and returns it with its own type, so each
     * declaration fits on one line.
     */
    private static <T extends ARType> T declare(ARType owner, T declared) {
        owner.getDeclarations().add(declared);
        return declared;
    }

    @Test
    void pathSearchFindsTheShortestPathToTheMemberThatTheLocationNames() {
        ARFile api = new ARFile("/site/api.py");
        ARType request = declare(api, new ARType("request", new Position(1), api));
        ARClass session = declare(api, new ARClass("Session", new Position(4), api));
        ARType sessionRequest = declare(session, new ARType("request", new Position(5), api));
        ARType get = declare(api, new ARType("get", new Position(8), api));
        ARFile app = new ARFile("/proj/app.py");
        ARType fetch = declare(app, new ARType("fetch", new Position(3), app));
        // fetch reaches get both directly and through Session.request, and get reaches the
        // top-level request, so there are routes of three and four nodes to it.
        fetch.getTargets().addAll(List.of(sessionRequest, get));
        sessionRequest.getTargets().add(get);
        get.getTargets().add(request);

        // The empty class part selects the top-level request, not Session.request of the same
        // name, and the shorter route through get is the one returned.
        assertEquals(List.of(fetch, get, request),
                PathSearch.search(fetch, new ElementLocation(new VulnerableElement("/site/api.py@&request*api"))));
        // With Session as the class part, the path stops at the method directly under Session, one
        // step from fetch.
        assertEquals(List.of(fetch, sessionRequest),
                PathSearch.search(fetch, new ElementLocation(new VulnerableElement("/site/api.py@Session&request*api"))));
        // The location names app.py, where no request is declared, so the search returns null.
        assertNull(PathSearch.search(fetch, new ElementLocation(new VulnerableElement("/site/app.py@&request*app"))));
    }
}
