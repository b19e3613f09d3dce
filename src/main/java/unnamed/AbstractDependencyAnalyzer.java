/*
 * Runs one scan from start to end. analyze calls the abstract steps in a fixed order: resolve the
 * dependencies, export the import graph as .dot files, collect the reached files, filter the
 * vulnerable elements, reverse the graph, then handle each vulnerable library in turn. For each
 * library it first finds the rough import paths from every project file to the library's files. It
 * then asks for a call graph per project file that has such a path. The fields entryClasses,
 * rootSupplier and resultCollector carry state between analyze and the subclass's steps. statusMap
 * is created once and shared by the whole run.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

import whitesource.analysis.utils.Utils;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/*
 * Runs the analysis of one package manager: resolves the dependencies, finds the files that the
 * project reaches, the rough import paths from the project's files to each vulnerable file, and
 * the call graphs along them.
 */
public abstract class AbstractDependencyAnalyzer {
    // progress reached once the rough analysis is done
    private static final int ROUGH_ANALYSIS_PROGRESS = 50;

    protected final ScanContext context;
    protected final String sourcePath;
    // project file to the sets of files on its rough paths to a vulnerable file
    protected Map<String, Set<Set<String>>> entryClasses = new HashMap<>();
    /**
     * Assigned inside analyze, before the loop creates its searchers; it gives every node of the
     * import graph.
     */
    protected Supplier<Collection<String>> rootSupplier;
    /**
     * Not assigned in this class, so a subclass has to set it before analyze merges its first
     * found result.
     */
    protected ResultCollector resultCollector;
    protected final ProgressTracker progressTracker = new ProgressTracker();
    private Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statusMap;

    protected AbstractDependencyAnalyzer(ScanContext context, AnalyzerSettings settings) {
        this.context = context;
        this.sourcePath = context.getSourcePath();
    }

    // status by library sha1, then by vulnerability; the same map for the whole run
    protected Map<String, Map<String, VulnerabilityAnalysisResult.Status>> createStatusMap() {
        // Made lazily, so a call before or after analyze gets the same instance; Main prints it
        // after analyze.
        if (statusMap == null) {
            statusMap = new HashMap<>();
        }
        return statusMap;
    }

    public GlobalVulnerabilityAnalysisResult analyze(AnalysisVulnerabilityElements elements)
            throws IOException, AnalysisException, CallGraphException {
        // The resolved dependencies feed the sha1 map, the dependency analysis, the element filter
        // and processResults, so this runs first.
        List<DependencyInfo> infos = getDependencyResolver().resolve();
        Map<Path, String> pathShaMap = createPathShaMap(infos);
        // The exporter writes its .dot files here. ScanScope reads them only on the first
        // getEdges, which comes after analyzeDependencies.
        File dots = new File(context.workDir, "dots");
        dots.mkdirs();
        new File(context.workDir, "out").mkdirs();
        ScanScope scope = new ScanScope(dots);

        // A folder is itself the project folder, with the manifest inside it as the project path.
        // A file such as a requirements file is the project path, and getParentPath gives its
        // folder.
        File source = new File(sourcePath).getCanonicalFile();
        Path projectDir = source.isDirectory() ? source.toPath() : getParentPath(source.toPath());
        String projectPath = source.isDirectory() ? projectDir.resolve(getManifestName()).toString() : source.getPath();
        // The scan name is the project folder's last name. Graph nodes of project files start with
        // that name, e.g. "app/main.py" for the folder "/work/app".
        Map<ModulePath, Set<String>> reachable = analyzeDependencies(infos, elements,
                projectDir.getFileName().toString(), projectPath, dots, scope, pathShaMap);

        // Only elements whose files were reached survive the filter, so libraries whose vulnerable
        // files are never reached drop out here.
        Set<String> existing = collectExistingFiles(reachable);
        Utils utils = new Utils();
        AnalysisVulnerabilityElements filtered = filterVulnerableElements(infos, utils, elements, existing);
        // A null entry class sets up the results for the project as a whole, before any entry file
        // is known.
        initResults(filtered, projectDir, null, existing);

        // the import graph reversed: each file to the files that import it
        Map<String, Set<String>> imports = scope.getEdges();
        // Example: imports {"app/a.py": {"lib/b.py"}} gives declarations {"lib/b.py":
        // {"app/a.py"}}, so a walk from a library file climbs to its importers.
        Map<String, Set<String>> declarations = new HashMap<>();
        imports.forEach((file, imported) -> imported.forEach(
                i -> declarations.computeIfAbsent(i, k -> new HashSet<>()).add(file)));
        // Files that import nothing appear only as imported, so both key sets are joined to cover
        // every node.
        Set<String> nodes = new HashSet<>(imports.keySet());
        nodes.addAll(declarations.keySet());
        rootSupplier = () -> nodes;
        String projectPrefix = projectDir.getFileName() + File.separator;
        // The project's files are the start points for the rough paths below; the prefix test
        // keeps library nodes out.
        List<String> projectNodes = nodes.stream().filter(n -> n.startsWith(projectPrefix)).collect(Collectors.toList());
        context.progressTotal = ROUGH_ANALYSIS_PROGRESS;

        List<AnalysisLibVulnerableElement> libs = new ArrayList<>();
        // All libraries of all sha1s go into one list, so a library's index runs across every
        // sha1.
        filtered.getSha1ToElements().values().forEach(libs::addAll);
        for (int number = 0; number < libs.size(); number++) {
            AnalysisLibVulnerableElement lib = libs.get(number);
            entryClasses.clear();
            SearchIndex<String> searcher = createSuffixSearcher();
            for (String elementFile : getElementFiles(lib)) {
                // The searcher matches graph nodes against an element's file, so one element file
                // may map to several nodes.
                for (String node : searcher.search(elementFile)) {
                    for (String e : projectNodes) {
                        // Paths for one entry gather over all element files and nodes. findPaths
                        // starts from the node alone and gets a fresh explored set on each call.
                        Set<Set<String>> paths = entryClasses.getOrDefault(e, new HashSet<>());
                        findPaths(new ArrayList<>(List.of(node)), declarations, Set.of(e), paths, new HashSet<>());
                        // Only entries with at least one path are kept, so the loop below builds
                        // call graphs only for project files that lead to the library.
                        if (!paths.isEmpty()) {
                            entryClasses.put(e, paths);
                        }
                    }
                }
            }
            // The keys are copied, so a change to entryClasses during a build cannot break this
            // loop.
            for (String e : new ArrayList<>(entryClasses.keySet())) {
                // The count of all libraries and this library's 1-based index are passed, e.g. 5
                // and 3 for the third of five.
                Pair<GlobalVulnerabilityAnalysisResult, Boolean> found = buildCallGraphResult(lib, libs.size(), number + 1, e);
                // A result is merged only when the builder flags it as found.
                if (found.second) {
                    resultCollector.add(found.first);
                }
            }
        }
        // processResults gets the merged result, and the same object is returned.
        processResults(infos, utils, projectDir, filtered, resultCollector.getResult());
        return resultCollector.getResult();
    }

    protected abstract Map<Path, String> createPathShaMap(Collection<DependencyInfo> infos);

    protected abstract String getManifestName();

    protected abstract boolean isMultiModule();

    protected abstract Path getParentPath(Path path);

    protected abstract DependencyResolver getDependencyResolver();

    protected abstract void processResults(Collection<DependencyInfo> infos, Utils utils, Path rootPath,
                                           AnalysisVulnerabilityElements vulnerability,
                                           GlobalVulnerabilityAnalysisResult globalVulnerabilityAnalysisResults);

    public abstract boolean acceptsFile(File file);

    public abstract Map<ModulePath, Set<String>> analyzeDependencies(
            List<DependencyInfo> dependencyInfos, AnalysisVulnerabilityElements vulnerabilityElements, String scanName,
            String projectPath, File extractedArchive, ScanScope scope, Map<Path, String> pathShaMap);

    protected abstract Set<String> collectExistingFiles(Map<ModulePath, Set<String>> reachableFiles);

    public abstract int getPriority();

    public abstract boolean requiresRoot();

    public abstract boolean isRelevantFile(File file);

    public abstract Pair<Path, Boolean> createPathEntry(String p, Map<Path, String> dependencyPathToShaMap, ExecutionContext ec);

    public abstract Map<ModulePath, Set<String>> findReachableFiles(ScanScope scope, String sourcePath,
                                                                   Map<Path, String> dependencyPaths);

    public abstract AnalysisVulnerabilityElements filterVulnerableElements(Collection<DependencyInfo> infos, Utils utils,
                                                                           AnalysisVulnerabilityElements vulnerabilityElements,
                                                                           Collection<String> isVulnerable);

    protected abstract String stripVersion(String moduleName);

    protected abstract SearchIndex<String> createSuffixSearcher();

    public abstract void initResults(AnalysisVulnerabilityElements vulnerabilityElements, Path rootPath, String entryClass,
                                     Collection<String> infos);

    protected abstract Set<String> getElementFiles(AnalysisLibVulnerableElement vulnerableElement);

    protected abstract Pair<GlobalVulnerabilityAnalysisResult, Boolean> buildCallGraphResult(
            AnalysisLibVulnerableElement vulnerability, int libVulnerabilityNumber, float vulnerabilityNumber,
            String entrypoint) throws IOException, AnalysisException, CallGraphException;

    protected abstract void findPaths(List<String> path, Map<String, Set<String>> declarationsMap, Set<String> entryPoints,
                                      Set<Set<String>> paths, Set<String> exploredElements);
}
