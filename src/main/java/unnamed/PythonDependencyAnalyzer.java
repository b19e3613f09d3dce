/*
 * Finds which vulnerable elements of a pip project's dependencies the project's code can reach.
 * analyzeDependencies must run first: it prepares the Python scripts directory and a virtualenv,
 * writes dependency module paths to site_packages.json, runs the external exporter, computes
 * reachable files and resolves each vulnerable element name to a file, type and member in its
 * library, which fills vulnerableFiles. buildCallGraphResult then parses an entry file and builds
 * one call graph per rough path file set, all sharing callGraphState. buildVulnerabilityResult
 * searches paths from the entry's declared types to matching elements and turns them into traces.
 * Resolved elements are encoded as strings of the form file@type&member*module, which
 * getElementFiles reads back, and findPaths enumerates declaration chains to entry points as sets
 * of names.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.Position;

import whitesource.analysis.utils.LoggerQueueSingleton;
import whitesource.analysis.utils.Utils;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;
import whitesource.via.api.vulnerability.update.AnalysisCodeInvocation;
import whitesource.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import whitesource.via.api.vulnerability.update.AnalysisVulnerableElement;
import whitesource.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/*
 * Analyzer for pip based Python projects: runs an external Python exporter in a virtualenv,
 * builds call graphs from the entry files and traces the paths that lead to vulnerable elements.
 */
public class PythonDependencyAnalyzer extends AbstractDependencyAnalyzer {
    /**
     * Shared by every CallGraphBuilder created in buildCallGraph; collectDeclaredTypes clears its
     * visitedTypes before each entry file is processed.
     */
    private final CallGraphState callGraphState;
    /**
     * Initialized once in the constructor and reused both to parse entry files and as the parser
     * handed to each CallGraphBuilder.
     */
    private LanguageParser languageParser;
    private Map<String, Set<List<String>>> entryPaths;

    /**
     * Stays true when ResourceExtractor.canExtract throws; when false, analyzeDependencies uses a
     * fixed relative scripts directory and skips the virtualenv setup.
     */
    private boolean extractionEnabled = true;
    private LoggerQueueSingleton logger;
    private ResourceExtractor resourceExtractor;
    private ImportIndex importIndex;
    /**
     * Module name to absolute module path, rebuilt on each analyzeDependencies call; a module name
     * listed by two dependencies keeps the path put last.
     */
    private Map<String, String> dependencyPaths;
    /**
     * Set by analyzeDependencies; buildCallGraph and resolveElement dereference it, so they need
     * that method to have run first.
     */
    private Path pythonScriptsDir;
    private String sitePackagesJsonPath;
    /**
     * Resolved as outDir/../data/imports.json; this class only reads it, passing it to every parse
     * and every call-graph build.
     */
    private String importsJsonPath;

    /**
     * Library files that hold resolved vulnerable elements, filled by recordMissingElements and
     * read by the target selector's second predicate.
     */
    private Set<File> vulnerableFiles;

    public PythonDependencyAnalyzer(ScanContext scanContext, AnalyzerSettings settings) {
        super(scanContext, settings);
        this.entryPaths = new HashMap<>();
        this.languageParser = (LanguageParser) LanguageParserFactory.create(Language.Python);

        this.logger = LoggerQueueSingleton.getInstance();
        this.resourceExtractor = ResourceExtractor.INSTANCE;
        this.importIndex = new ImportIndex();
        this.languageParser.init();
        callGraphState = new CallGraphState();
        vulnerableFiles = new HashSet<>();

        try {
            extractionEnabled = ResourceExtractor.canExtract();
        } catch (URISyntaxException e) {
            // keep the default
        }
    }

    /**
     * Case-insensitive substring test on the os.name property; it decides between the batch-file
     * and shell-script command forms.
     */
    private static boolean isWindows() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("win");
    }

    // collects the type and every type reachable from it
    private static void collectTargets(ARType atype, Set<ARType> acc) {
        // acc doubles as the visited set: a type already in it is not descended into, so cycles in
        // the target graph end the recursion. Recursion depth grows with the longest chain of new
        // targets.
        acc.add(atype);
        for (ARType ctype : atype.getTargets()) {
            if (!acc.contains(ctype)) {
                collectTargets(ctype, acc);
            }
        }
    }

    // maps every module path of each dependency to the dependency's sha1
    @Override
    protected final Map<Path, String> createPathShaMap(Collection<DependencyInfo> infos) {
        Map<Path, String> pathShaMap = new HashMap<>();
        infos.stream()
                .forEach(info -> info.getDependencyModulesToPaths().entrySet()
                .forEach(entry -> {
                    // For a dotted artifact id the key is rebuilt from the package's top-level
                    // directory. Example with '/' as separator: artifact "zope.interface" with
                    // module path "/site/zope" gives topLevelName "zope", removeEnd yields
                    // "/site/", and the key becomes "/site/zope/interface". If the path does not
                    // end with the top-level name, removeEnd leaves it unchanged and the dotted
                    // part is appended to the full path.
                    if (info.getArtifactId().contains(".")) {
                        String topLevelName = info.getArtifactId().split("\\.")[0];
                        pathShaMap.put(Paths.get(StringUtils.removeEnd(Paths.get(entry.getValue()).toAbsolutePath().toFile().toString(), topLevelName),
                                info.getArtifactId().replace(".", File.separator)), info.getSha1());
                        // This return only leaves the lambda for this entry; the remaining module
                        // entries are still processed.
                        return;
                    }
                    // Undotted artifact ids keep the module path itself, made absolute; a path
                    // shared by several dependencies keeps the sha1 put last.
                    pathShaMap.put(Paths.get(entry.getValue()).toAbsolutePath(), info.getSha1());
                }));
        return pathShaMap;
    }

    @Override
    protected final String getManifestName() {
        return "pip-requirements";
    }

    @Override
    protected final boolean isMultiModule() {
        return false;
    }

    /**
     * For each root type, finds the reachable types that match any of the library's vulnerable
     * elements, searches one path from the root to each distinct matching location, and groups the
     * paths by a display name and the library element. The roots are the declared types plus the
     * parsed file, as returned by buildCallGraph.
     */
    private GlobalVulnerabilityAnalysisResult buildVulnerabilityResult(
            Set<ARType> root, AnalysisLibVulnerableElement elements, LoggerQueueSingleton logger) throws IOException {

        // Keys pair the display name with the library element; each value is one root's set of
        // paths, so a key reached from several roots gathers one set per root.
        Multimap<Pair<String, AnalysisLibVulnerableElement>, Set<List<ARType>>> elementNameToPaths = Multimaps.newSetMultimap(new HashMap<>(), Sets::newHashSet);
        for (ARType rootType : root) {
            // collect every type reachable from the rootType
            Set<ARType> allARTypes = new HashSet<>();
            collectTargets(rootType, allARTypes);

            // The same ElementLocation object can be paired with several reachable types;
            // processedLocations below limits the path search to one per location.
            Set<Pair<ARType, Pair<ElementLocation, AnalysisLibVulnerableElement>>> allPaths = new HashSet<>();
            Map<Pair<String, AnalysisLibVulnerableElement>, Set<List<ARType>>> pathToThisElement = new HashMap<>();
            elements.getElements().forEach(supposedElement -> {
                ElementLocation elementLocation = new ElementLocation(supposedElement);
                // find ARType for the ElementLocation
                allARTypes.forEach(at -> {
                    if (elementLocation.matches(at)) {
                        allPaths.add(new Pair<>(at, new Pair<>(elementLocation, elements)));
                    }
                });
            });

            Set<ElementLocation> processedLocations = new HashSet<>();
            allPaths.forEach(at2element -> {
                if (!processedLocations.contains(at2element.second.first)) {
                    ElementLocation elementLocation = at2element.second.first;
                    processedLocations.add(elementLocation);
                    AnalysisLibVulnerableElement vulnerableElement = at2element.second.second;
                    // The search starts from the root and targets the location, not the matched
                    // type; the match only shows that the location is reachable. A null result
                    // skips the location.
                    List<ARType> path = PathSearch.search(rootType, elementLocation);
                    if (path != null) {
                        LinkedList<ARType> result = new LinkedList<>();
                        result.addAll(path);

                        // Display name example: file "/lib/pkg/api.py" with type "Client" and
                        // member "get" gives "api.py.Client:get"; each part whose flag is false is
                        // left out.
                        StringBuilder elementStringBuilder =
                                new StringBuilder();
                        if (elementLocation.found) {
                            elementStringBuilder.append(new File(elementLocation.filePath).getName());
                        }
                        if (elementLocation.typeFound) {
                            elementStringBuilder.append(".").append(elementLocation.typeName);
                        }
                        if (elementLocation.memberFound) {
                            elementStringBuilder.append(":").append(elementLocation.memberName);
                        }
                        String elementName = elementStringBuilder.toString();
                        Pair<String, AnalysisLibVulnerableElement> elementKey = new Pair<>(elementName, vulnerableElement);
                        if (!pathToThisElement.containsKey(elementKey)) {
                            pathToThisElement.put(elementKey, new HashSet<>());
                        }
                        pathToThisElement.get(elementKey).add(result);
                    }
                }
            });

            // there might be separate paths leading to different methods of the same library
            pathToThisElement.keySet().forEach(p -> elementNameToPaths.put(p, pathToThisElement.get(p)));
        }

        // theoretically, there can be an infinite number of paths to the element
        // theoretically, we can find multiple paths to same element
        // theoretically, we have multiple vulnerabilities
        // all of the above are not expected.
        // For now, only first element is taken
        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        // The multimap's inner collections are hash sets, so which root's path set comes first is
        // not fixed by insertion order.
        for (Pair<String, AnalysisLibVulnerableElement> elementKey : elementNameToPaths.keySet()) {
            AnalysisLibVulnerableElement ve = elementKey.second;

            String libraryElementName = elementKey.first;
            Set<List<ARType>> paths = elementNameToPaths.get(elementKey).iterator().next();
            // convert the paths into the result format
            AnalysisVulnerableElement element = new AnalysisVulnerableElement(libraryElementName);
            for (List<ARType> p : paths) {
                // new trace
                AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(ve.getVulnerability());
                // Each trace lists the path's types in reverse order of the list returned by
                // PathSearch.
                for (int i = p.size() - 1; i >= 0; i--) {
                    ARType type = p.get(i);
                    // -1 stands for a type that has no position.
                    int lineNumber = -1;
                    Position position = type.getPosition();
                    if (position != null) {
                        lineNumber = position.getLine();
                    }
                    String level = "APPLICATION";
                    // When sourcePath names a file, its parent directory is the application
                    // directory. Parents are compared canonically and for equality, so a type
                    // whose file lies in any other directory, a subdirectory included, is marked
                    // EXTENSION.
                    File sourceDirFile = new File(sourcePath);
                    if (!sourceDirFile.isDirectory()) {
                        sourceDirFile = sourceDirFile.getParentFile();
                    }
                    if (!new File(type.getARFile().getFilepath()).getParentFile().getCanonicalPath().equals(sourceDirFile.getCanonicalPath())) {
                        level = "EXTENSION";
                    }
                    trace.add(new AnalysisCodeInvocation(level, type.getName(), type.getARFile().getName(), lineNumber));
                }
                element.getVulnerableTraces().add(trace);
            }
            // Elements are filed under the sha1 carried by the library element.
            result.add(ve.getSha1(), element);
        }
        logger.infoWithDebug(":paths " + new Gson().toJson(result), GlobalVulnerabilityAnalysisResult.class);
        return result;
    }

    @Override
    protected final Path getParentPath(Path path) {
        return path.toFile().getParentFile().toPath();
    }

    @Override
    protected final DependencyResolver getDependencyResolver() {
        // Casts the context's resolver; a resolver of another type fails here with
        // ClassCastException.
        return (DependencyResolver) context.getResolver();
    }

    @Override
    protected final void processResults(Collection<DependencyInfo> infos, Utils utils, Path rootPath,
                                        AnalysisVulnerabilityElements vulnerability,
                                        GlobalVulnerabilityAnalysisResult globalVulnerabilityAnalysisResults) {
    }

    @Override
    public final boolean acceptsFile(File file) {
        // Requirements files and any directory pass through isRequirementsFile; otherwise the test
        // looks for an entry named ".py" inside the given path.
        return isRequirementsFile(file) || (Paths.get(file.getPath(), ".py").toFile().exists());
    }

    private static boolean isRequirementsFile(File file) {
        // Any name ending in requirements.txt matches, e.g. "dev-requirements.txt", and so does
        // every directory.
        return file.getName().endsWith("requirements.txt") || file.isDirectory();
    }

    // prepares the Python scripts and their virtualenv, runs the exporter over the project,
    // then finds the reachable files and records the vulnerable elements that cannot be located
    @Override
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public final Map<ModulePath, Set<String>> analyzeDependencies(
            List<DependencyInfo> dependencyInfos,
            AnalysisVulnerabilityElements vulnerabilityElements,
            String scanName,
            String projectPath,
            File extractedArchive,
            ScanScope scope,
            Map<Path, String> pathShaMap) {
        // Only the python command is used here; it runs the exporter further down.
        String pythonCmd = pythonAndPipCommands().first;
        logger.safeLogInfo("should extract python files " + extractionEnabled, PythonDependencyAnalyzer.class);
        // Target directory for extracted scripts under the work directory, created up front.
        Path outputDir = Paths.get(context.workDir, "python-call-graph-alg/python");
        outputDir.toFile().mkdirs();
        Path pythonScriptsDirectory;
        if (extractionEnabled) {
            // point outputDir to the resource extractor
            resourceExtractor.outputDir = outputDir;
            {
                logger.safeLogInfo("should extract python files in " + outputDir, PythonDependencyAnalyzer.class);
                // Collects resources with the extensions .py, .txt, .bat and .sh from the
                // extractor's source directory into outputDir; the returned path becomes the
                // scripts directory.
                pythonScriptsDirectory = FileCollector.collect(ResourceExtractor.getSourceDir().getCanonicalPath(),
                        fileName -> fileName.endsWith(".py") || fileName.endsWith(".txt") || fileName.endsWith(".bat") || fileName.endsWith(".sh"),
                        resourceExtractor.outputDir);
                logger.safeLogInfo("extracted python files in " + pythonScriptsDirectory + " exists: " + pythonScriptsDirectory.toFile().exists(), PythonDependencyAnalyzer.class);
            }
        } else {
            // Without extraction, the scripts are expected at ../python/python relative to the
            // process working directory.
            pythonScriptsDirectory = new File("../python/python").getCanonicalFile().toPath();
        }
        pythonScriptsDir = pythonScriptsDirectory;
        // The exporter output folder is a sibling of the extracted archive named out;
        // site_packages.json is written there, and imports.json is read from the data folder next
        // to it.
        File outDir = Paths.get(extractedArchive.getCanonicalPath(), "../out").toFile().getCanonicalFile();
        extractedArchive.mkdirs();
        if (extractionEnabled) {
            Pair<String, String> cmds = pythonAndPipCommands();
            String python = cmds.first;
            String pip = cmds.second;
            {
                // Setup runs in three steps in the scripts directory: install virtualenv for the
                // user, create ./venv, then run the platform's install script. The exporter launch
                // below activates that ./venv.
                String pipInstallCmd = python + " -m " + pip + " install --user virtualenv";
                // Each command string is split on single spaces into its arguments.
                new CommandRunner(pythonScriptsDir.toString(), pipInstallCmd.split(" ")).run();
            }
            {
                String venvCmd = python + " -m virtualenv venv";
                new CommandRunner(pythonScriptsDir.toString(), venvCmd.split(" ")).run();
            }
            {
                String[] cmdList;
                if (isWindows()) {
                    // On Windows, install.bat is run by its canonical path; elsewhere install.sh
                    // is run with sh from the scripts directory.
                    cmdList = Paths.get(pythonScriptsDir.toString(), "install.bat").toFile().getCanonicalPath().split(" ");
                } else {
                    cmdList = "sh install.sh".split(" ");
                }

                new CommandRunner(pythonScriptsDir.toString(), cmdList).run();
            }
        }
        { // write the dependency module paths to site_packages.json and run the exporter
            sitePackagesJsonPath = Paths.get(outDir.getCanonicalPath(), "site_packages.json").toString();
            importsJsonPath = Paths.get(outDir.getCanonicalPath(), "../data/imports.json").toString();
            dependencyPaths = new HashMap<>();
            dependencyInfos.forEach(info -> {
                Map<String, String> moduleToPath = info.getDependencyModulesToPaths();
                moduleToPath.entrySet().forEach(entry -> {
                    dependencyPaths.put(entry.getKey(), new File(entry.getValue()).getAbsolutePath());
                });
            });
            // try-with-resources closes the writer, so the JSON is complete on disk before the
            // exporter is started with its path.
            try (Writer out = new FileWriter(sitePackagesJsonPath)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(dependencyPaths, out);
            }

            // Exporter arguments: -d the parent directory of projectPath, -e the extracted
            // archive, whose entries are counted after the run, and -s the site_packages.json
            // path.
            String[] dotsExporterArgs = {"-d", new File(projectPath).getParentFile().getCanonicalPath(),
                    "-e", extractedArchive.getCanonicalPath(), "-s", sitePackagesJsonPath};
            String dotsExporterOptions = " " + String.join(" ", dotsExporterArgs);
            {
                String command = Paths.get(pythonScriptsDir.toString(),
                        "sources", "imprecise_analysis", "DotsExporter.py")
                        .toFile().getCanonicalPath();
                String[] cmds;
                if (isWindows()) {
                    {
                        // Windows form: a single string chained with && and then split on spaces
                        // into the command array.
                        cmds = (Paths.get(pythonScriptsDir.toString(), "venv/Scripts/activate.bat").toString() +
                                " && set " + "PYTHONPATH=" + pythonScriptsDir + " && " + pythonCmd + " " +
                                command + dotsExporterOptions).split(" ");
                    }
                } else {
                    // Activation only changes the shell that sources it, so activation, PYTHONPATH
                    // and the exporter go into one script run by a single shell. "./venv" is
                    // relative to the scripts directory, where the venv was created. The paths are
                    // the script's arguments, so that the shell never reads them as its syntax.
                    String pythonScriptShebang = "#!/bin/bash";
                    String venvActivate = ". ./venv/bin/activate";
                    // Inside the script, $1 is the scripts directory and becomes PYTHONPATH; shift
                    // drops it, and "$@" runs the remaining arguments, the python command, the
                    // exporter path and its options, each as one word.
                    String setPyPath = "export PYTHONPATH=\"$1\" && shift && \"$@\"";
                    String[] runExporterContent = new String[]{pythonScriptShebang, venvActivate, setPyPath};
                    Path runExporter = Paths.get(pythonScriptsDir.toString(), "run_exporter.sh");
                    // The script is rewritten on every run; Files.write truncates an existing
                    // file.
                    Files.write(runExporter, Arrays.asList(runExporterContent), StandardCharsets.UTF_8);
                    // Argument layout: sh, the script path, $1 as the scripts directory, then the
                    // python command, the exporter path and the -d, -e and -s pairs.
                    cmds = Stream.concat(Stream.of("sh", runExporter.toFile().getCanonicalPath(), pythonScriptsDir.toString(), pythonCmd, command),
                            Arrays.stream(dotsExporterArgs)).toArray(String[]::new);
                }
                logger.safeLogInfo("r: executing in " + pythonScriptsDir + " : " + Arrays.toString(cmds), PythonDependencyAnalyzer.class);
                new CommandRunner(pythonScriptsDir.toString(), cmds).run();

            }
            // Logs how many entries the exporter left in the extracted archive folder.
            logger.safeLogInfo("r: dots in folder " + extractedArchive.getCanonicalPath() + " : " + extractedArchive.listFiles().length, PythonDependencyAnalyzer.class);

            // Reachability uses the context's source path and the path-to-sha1 map passed in by
            // the caller.
            Map<ModulePath, Set<String>> reachableFiles = findReachableFiles(scope, context.getSourcePath(), pathShaMap);
            Map<String, Map<String, VulnerabilityAnalysisResult.Status>> elementStatuses = createStatusMap();

            // Resolving elements here fills vulnerableFiles before any call graph is built, and it
            // throws if a library sha1 has no path in pathShaMap.
            recordMissingElements(vulnerabilityElements, elementStatuses, pathShaMap);
            return reachableFiles;
        }
    }

    private static Pair<String, String> pythonAndPipCommands() {
        // Command names come from settings, defaulting to "python3" and "pip".
        String python = Settings.getOrDefault("python", "python3");
        String pip = Settings.getOrDefault("pip", "pip");
        return new Pair<>(python, pip);
    }

    @Override
    protected final Set<String> collectExistingFiles(Map<ModulePath, Set<String>> reachableFiles) {
        // Each relative path is resolved against its module root with resolveFile; only files that
        // exist are collected, as strings.
        Set<String> existingFiles = new HashSet<>();
        for (ModulePath path : reachableFiles.keySet()) {
            Set<String> paths = reachableFiles.get(path);
            // if file exists, record its name
            Path root = path.root;
            for (String relativeFilePath : paths) {
                File f = resolveFile(root, relativeFilePath);
                if (f.exists()) {
                    existingFiles.add(f.toString());
                }
            }
        }
        return existingFiles;
    }

    // resolve a file by name:
    // if `filePath` does not exist, try projectRoot joined with ever longer trailing parts of `filePath`
    // and return the first one that exists.
    // Otherwise the file for `filePath` itself is returned.
    private static File resolveFile(Path projectRoot, String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            // The separator is escaped so that the split regex works for both '/' and '\'.
            String[] splits = filePath.split("\\" + File.separator);
            String trailingPart = null;
            // Example with root "/r" and a missing "a/b/c.py": the candidates are "/r/c.py", then
            // "/r/b/c.py", then "/r/a/b/c.py"; the first one that exists is returned.
            for (int i = splits.length; i > 0; i--) {
                String split = splits[i - 1];
                if (StringUtils.isNotBlank(trailingPart)) {
                    split = split + File.separator + trailingPart;
                }
                File candidate = new File(projectRoot.toString() + File.separator + split);
                if (candidate.exists()) {
                    return candidate;
                }
                trailingPart = split;
            }
        }
        // Reached when filePath exists or no candidate exists; callers check existence again.
        return file;
    }

    @Override
    public final int getPriority() {
        return 5;
    }

    @Override
    public final boolean requiresRoot() {
        return false;
    }

    @Override
    public final boolean isRelevantFile(File file) {
        // Any exception from the checks is swallowed and reported as not relevant.
        boolean result = false;
        try {
            if (file.exists() && isRequirementsFile(file)) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public final Pair<Path, Boolean> createPathEntry(
            String p, Map<Path, String> dependencyPathToShaMap, ExecutionContext ec) {
        // The sha map and the context are not consulted; the flag is always false.
        Path path = Paths.get(p);
        return new Pair<>(path, false);
    }

    @Override
    public final Map<ModulePath, Set<String>> findReachableFiles(ScanScope scope, String sourcePath, Map<Path, String> dependencyPaths) {
        return ReachabilityFinder.find(sourcePath, scope, dependencyPaths);
    }

    // keeps, for the known dependencies, only the vulnerable elements whose names are in `isVulnerable`
    @Override
    public final AnalysisVulnerabilityElements filterVulnerableElements(Collection<DependencyInfo> infos, Utils utils, AnalysisVulnerabilityElements vulnerabilityElements, Collection<String> isVulnerable) {
        // Only library elements whose sha1 maps to a known dependency are considered.
        Map<String, DependencyInfo> sha1ToInfo = utils.mapBySha1(infos);
        AnalysisVulnerabilityElements filteredElements = new AnalysisVulnerabilityElements();
        for (String sha1 : vulnerabilityElements.getSha1ToElements().keySet()) {
            for (AnalysisLibVulnerableElement ve : vulnerabilityElements.getSha1ToElements().get(sha1)) {
                if (sha1ToInfo.containsKey(ve.getSha1())) {
                    // A fresh copy carries the sha1, artifact id and vulnerability; only the
                    // matching VulnerableElements are added to it.
                    AnalysisLibVulnerableElement fve = new AnalysisLibVulnerableElement(ve.getSha1(), ve.getArtifactId());
                    fve.setVulnerability(ve.getVulnerability());
                    for (VulnerableElement ve2 : ve.getElements()) {
                        String element = ve2.getElement();
                        // Names are compared without the part from the first '@'; e.g.
                        // "pkg.mod:f@x" is tested as "pkg.mod:f".
                        if (element.contains("@")) {
                            element = element.split("@")[0];
                        }
                        if (isVulnerable.contains(element)) {
                            {
                                fve.addElement(ve2);
                            }
                        }
                    }
                    // Copies with no kept element are dropped; kept ones are filed under the outer
                    // map key.
                    if (fve.getElements().size() > 0) {
                        if (!filteredElements.getSha1ToElements().containsKey(sha1)) {
                            filteredElements.getSha1ToElements().put(sha1, new HashSet<>());
                        }
                        filteredElements.getSha1ToElements().get(sha1).add(fve);
                    }
                }
            }
        }
        return filteredElements;
    }

    // parses the entry file and builds the call graph from its declared types,
    // once for every set of files on a rough analysis path to it
    private Set<ARType> buildCallGraph(String entryClassFile, Set<Set<String>> pathsToEntryClass) throws
            IOException, AnalysisException
            , CallGraphException {

        // Drops the entry path's first component, e.g. "proj/pkg/main.py" becomes "pkg/main.py";
        // without a separator indexOf returns -1 and the whole string is kept. The rest is joined
        // to the source directory.
        int begin = entryClassFile.indexOf(File.separator);
        String entryClassNameShort = entryClassFile.substring(begin + 1);
        File sourceDir = new File(sourcePath);
        if (sourceDir.isFile()) {
            sourceDir = sourceDir.getParentFile();
        }
        String entryClassNameFixed = Paths.get(sourceDir.getCanonicalPath(), entryClassNameShort).toAbsolutePath().toString();
        // Parsed with the shared parser, importsJsonPath and the scripts directory, all of which
        // analyzeDependencies sets.
        ARFile rootAnalyzedFile = languageParser.parse(entryClassNameFixed, importsJsonPath, pythonScriptsDir.toFile());
        Set<ARType> rootDeclaredTypes = collectDeclaredTypes(rootAnalyzedFile);
        try {
            Consumer<String> errorHandler = errorMessage -> LoggerQueueSingleton.getInstance().error(errorMessage);
            // One builder per rough path file set; each gets its own copy of the root's declared
            // types, but all of them write into the same callGraphState.
            for (Set<String> filesOnRoughAnalysisPath : pathsToEntryClass) {
                CallGraphBuilder builder = new CallGraphBuilder(Language.Python, new File(importsJsonPath).getAbsolutePath(),
                        createTargetSelector(filesOnRoughAnalysisPath), errorHandler, languageParser);
                {
                        HashMap<ARFile, Set<ARType>> declaredTypesByFile = new HashMap<>();
                        declaredTypesByFile.put(rootAnalyzedFile, new HashSet<>(rootDeclaredTypes));
                        builder.build(declaredTypesByFile, callGraphState);
                }
            }
        } catch (Exception ex) {
            // Any failure, including one from the target selector or the parser, is rewrapped;
            // only its class and message are carried over.
            throw new CallGraphException("Failed to construct callGraph. Type:" +
                    ex.getClass() + ". Message: " + ex.getMessage());
        }
        // The returned roots are the collected declarations plus the parsed file itself, so the
        // set always holds at least one element.
        Set<ARType> vulnerabilityTypes = new HashSet<>(rootDeclaredTypes);
        vulnerabilityTypes.add(rootAnalyzedFile);
        return vulnerabilityTypes;
    }

    private Set<ARType> collectDeclaredTypes(ARFile rootAnalyzedFile) {
        ArrayDeque<ARType> initializedElements = Queues.newArrayDeque();
        initializedElements.add(rootAnalyzedFile);

        Set<ARType> rootDeclaredTypes = new HashSet<>();
        // visitedTypes is cleared before each new root file, so state from a previous entry does
        // not carry over into this build.
        callGraphState.visitedTypes.clear();
        // Breadth-first walk over getDeclarations, starting from the file; there is no visited
        // set, so a type is enqueued once for every declaration list that holds it.
        while (!initializedElements.isEmpty()) {
            ARType t = initializedElements.poll();
            // Classes and files are walked through but not kept; every other declared type is
            // kept.
            if (!(t instanceof ARClass) && !(t instanceof ARFile)) {
                rootDeclaredTypes.add(t);
            }
            initializedElements.addAll(t.getDeclarations());
        }
        return rootDeclaredTypes;
    }

    /**
     * Returns a TargetSelector that selects files whose path contains one of the
     * given paths (or any file if the check fails) and marks the vulnerable files.
     *
     * @return TargetSelector.
     */
    private TargetSelector createTargetSelector(final Set<String> filesOnRoughAnalysisPath) {
        try {
            logger.safeLogInfo("CanLeadToVulnerabilityTargetsSelector filesOnRoughAnalysisPath: " + new Gson().toJson(filesOnRoughAnalysisPath), PythonDependencyAnalyzer.class);
            logger.safeLogInfo("CanLeadToVulnerabilityTargetsSelector vulnerableFiles: " + vulnerableFiles.toString(), PythonDependencyAnalyzer.class);
        } catch (Throwable t) {}
        // A file is selected when its path contains any rough path entry as a substring, e.g.
        // entry "pkg/api" selects "/src/pkg/api.py"; an exception during the check selects the
        // file.
        return new TargetSelector(file -> {
            try {
                return filesOnRoughAnalysisPath.stream().anyMatch(filePath -> file.getPath().contains(filePath));
            } catch (Exception ex) {
                return true;
            }
        }, file -> vulnerableFiles.contains(file));
    }

    @Override
    protected final String stripVersion(String moduleName) {
        // Example: "pkg@tag" becomes "pkg"; a name without '@' is returned unchanged.
        String result = moduleName;
        if (moduleName.contains("@")) {
            result =
            moduleName.substring(0, moduleName.indexOf("@"));
        }
        return result;
    }

    @Override
    protected final SearchIndex<String> createSuffixSearcher() {
        SearchIndex index = new SearchIndex<>(rootSupplier::get);
        // A key matches any value that ends with it, e.g. key "api.py" matches "/site/pkg/api.py".
        index.suffixMatcher = (k, v) -> v.endsWith(k);
        return index;
    }

    @Override
    public final void initResults(AnalysisVulnerabilityElements vulnerabilityElements,
                                  Path rootPath, String entryClass, Collection<String> infos) {
        // Only resets the collector; the arguments are not used.
        resultCollector = new ResultCollector();
    }

    private void recordMissingElements(AnalysisVulnerabilityElements vulnerability,
                                       Map<String, Map<String, VulnerabilityAnalysisResult.Status>> elementStatuses,
                                       Map<Path, String> dependencyPathToShaMap) {
        // For each library: find its path by sha1, resolve each element to a file, type and
        // member, record the matches, and mark the vulnerability when the element was not found.
        for (Collection<AnalysisLibVulnerableElement> sha1ToElements : vulnerability.getSha1ToElements().values()) {
            for (AnalysisLibVulnerableElement lib : sha1ToElements) {
                String libSha1 = lib.getSha1();

                Path libPath = null;
                for (Map.Entry<Path, String> e : dependencyPathToShaMap.entrySet()) {
                    // Sha1s are compared ignoring case; the first matching entry wins, and a
                    // library with no match aborts the whole pass with a RuntimeException.
                    if (e.getValue().equalsIgnoreCase(libSha1)) {
                        libPath = e.getKey();
                        break;
                    }
                }

                if (libPath == null) {
                    throw new RuntimeException("Couldn't match server element with a library SHA1");
                }

                for (VulnerableElement ve : lib.getElements()) {
                    Set<Pair<String, String>> matches = new HashSet<>();
                    String vulnerableElementName = ve.getElement();
                    String element = vulnerableElementName;
                    ElementLocation location = resolveElement(element, libPath);
                    if (!location.found) {
                        // retry without a leading "src." package, then without the library's own top-level package
                        if (StringUtils.isNotBlank(element)) {
                            if (element.toLowerCase().startsWith("src.")) {
                                element = element.substring("src.".length());
                                location = resolveElement(element, libPath);
                            }
                            if (!location.found) {
                                // Example: with libPath "/site/requests" and element
                                // "requests.api:get", the split gives "requests" and "api:get", so
                                // "api:get" is resolved in the library directory while moduleName
                                // keeps the full "requests/api".
                                String[] splits = element.split("\\.", 2);
                                String strippedModuleName = "";
                                if (splits.length == 2 && libPath.toString().endsWith(splits[0])) {
                                    strippedModuleName = splits[1];
                                }
                                if (!Strings.isNullOrEmpty(strippedModuleName)) {
                                    location = resolveElement(strippedModuleName, libPath);
                                    location.moduleName = toRelativePath(element);
                                }
                            }
                        }
                    }
                    if (location.found) {
                        // Match format: filePath@typeName&memberName*moduleName, with the type and
                        // member parts only when found. Example:
                        // "/site/requests/api.py@&get*requests/api" for a member found without a
                        // type. getElementFiles reads this format back.
                        String match = location.filePath;
                        match += "@";
                        if (location.typeFound) {
                            match += location.typeName;
                        }
                        if (location.memberFound) {
                            match += "&" + location.memberName;
                        }

                        match += "*" + location.moduleName;

                        matches.add(new Pair<>(vulnerableElementName, match));
                        // Everything before the first '@' is the library file added to
                        // vulnerableFiles.
                        String file = match.substring(0, match.indexOf("@"));

                        vulnerableFiles.add(new File(file));
                    }
                    // Called for every element, with an empty set when nothing was resolved.
                    ElementRecorder.record(lib, matches);

                    if (!location.found) {
                        String libName = lib.getVulnerability();
                        // Statuses are keyed by library sha1, then by the vulnerability name.
                        elementStatuses.putIfAbsent(libSha1, new HashMap<>());
                        elementStatuses.get(libSha1).put(libName, VulnerabilityAnalysisResult.Status.NO_ELEMENTS_IN_DATABASE);
                        logger.safeLogInfo(String.format("Couldn't find element %s of %s in its library source files [sha1: %s, library source files: %s] due to error in %s",
                                ve.getElement(), libName, libSha1, libPath, null), PythonDependencyAnalyzer.class);
                    }
                }
            }
        }
    }

    // the module files of the vulnerable elements, as "<module path>.py"
    @Override
    protected final Set<String> getElementFiles(AnalysisLibVulnerableElement vulnerableElement) {
        Set<String> elementFiles = new HashSet<>();
        for (VulnerableElement ve : vulnerableElement.getElements()) {
            // Reads back the match format written by recordMissingElements, or takes a plain
            // element name as it is.
            String element = ve.getElement();
            String location = null;
            if (element.contains("@")) {
                // location is the file part before the last '@'; the module part follows the last
                // '*'.
                location = element.substring(0, element.lastIndexOf("@"));
            }
            if (element.contains("*")) {
                element = element.substring(element.lastIndexOf("*") + 1);
            }
            if (StringUtils.isNotBlank(location)) {
                // drop trailing parts until the location ends with the module file
                while (StringUtils.isNotBlank(element) && !location.endsWith(element + ".py")) {
                    element = new File(element).getParent();
                }
            }
            elementFiles.add(element + ".py");
        }
        return elementFiles;
    }

    private ElementLocation resolveElement(String element, Path moduleFullPath) {
        // Tries to map a dotted element name to a module file under moduleFullPath, parses that
        // file and checks for the named type and member.
        ElementLocation location = new ElementLocation();
        if (element.contains(":")) {
            // The member is the text after the first ':', e.g. "get" in "pkg.api:get".
            location.memberName = element.split(":")[1];
        }
        element = toRelativePath(element);
        location.typeName = element;
        // A separate parser from the factory is used on each call, not the initialized
        // languageParser.
        LanguageParserFactory parser = LanguageParserFactory.create(Language.Python);
        ARFile parseResult = null;
        int i = 0;
        location.filePath = element;
        location.typeName = "";
        // Trace for "pkg.mod.Cls:meth", which becomes "pkg/mod/Cls": the first pass checks
        // moduleFullPath/pkg/mod/Cls.py. If it does not parse, filePath becomes "pkg/mod" and
        // typeName "Cls", and the next pass checks pkg/mod.py. filePath is always cut from the
        // whole element at its last separator, so later passes retry that same file; i, the index
        // of the next separator, bounds the number of passes, and an element without a separator
        // gets a single pass.
        do {
            if (StringUtils.isNotBlank(location.filePath)) {
                Path path;
                String fileName = location.filePath;
                if (Files.exists(path = Paths.get(moduleFullPath.toString(), fileName + ".py"))) {
                    location.filePath = path.toString();
                    try {
                        // A parse failure is logged, and the search continues as if the file were
                        // absent.
                        parseResult = parser.parse(location.filePath, importsJsonPath, pythonScriptsDir.toFile());
                    } catch (Exception ex) {
                        logger.error("File parse failed. Cause:\n" + ex.getCause());
                    }
                    if (parseResult != null) {
                        location.moduleName = element;
                    }
                }
                // i starts at 0, so the first separator search begins at index 1.
                i = element.indexOf(File.separator, i + 1);
            }
            if (parseResult == null && i != -1) {
                location.filePath  = element.substring(0, element.lastIndexOf(File.separator));
                location.typeName = element.substring(location.filePath.length() + 1);
            }
        } while (StringUtils.isNotBlank(location.filePath) && parseResult == null && (i != -1));

        // The type is looked up first; if it is missing, typeName is cleared and the member is
        // looked up on the file itself.
        if (parseResult != null) {
            location.found = true;
            ARType vulnerableTypeElement = parseResult.getAccessibleType(location.typeName);
            if (vulnerableTypeElement != null) {
                location.typeFound = true;
                if (vulnerableTypeElement.getAccessibleType(location.memberName) != null) {
                    location.memberFound = true;
                }
            } else {
                location.typeName = null;
                ARType f = parseResult.getAccessibleType(location.memberName);
                location.typeFound = false;
                if (f != null) {
                    location.memberFound = true;
                }
            }
        }
        return location;
    }

    // strips the member part after ':' and replaces dots with the file separator,
    // so a Python module path becomes a relative file path
    private static String toRelativePath(String element) {
        // Example: "pkg.mod:f" becomes "pkg/mod" where the separator is '/'.
        if (element.contains(":")) {
            element = element.split(":")[0];
        }
        element = element.replace(".", File.separator);
        return element;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected final Pair<GlobalVulnerabilityAnalysisResult, Boolean> buildCallGraphResult(
            AnalysisLibVulnerableElement vulnerability,
            int libVulnerabilityNumber,
            float vulnerabilityNumber,
            String entrypoint
    ) throws IOException, AnalysisException, CallGraphException {
        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();

        // Progress percentage: with vulnerabilityNumber 3 and libVulnerabilityNumber 12, float
        // division gives 25.0.
        progressTracker.report(context.progressTotal, (vulnerabilityNumber / libVulnerabilityNumber) * 100.0, 5);

        // A singleton set, so the loop below runs once, for the given entrypoint.
        Set<String> setOfEntryClass = Collections.singleton(entrypoint);
        Set<Map> paths = new HashSet<>();
        logger.safeLogInfo(setOfEntryClass, ":try to build callGraph for setOfEntryClass:", PythonDependencyAnalyzer.class);
        for (String e : setOfEntryClass) {
            // entryClasses maps the entry to its rough path file sets, which buildCallGraph turns
            // into one builder each.
            Set<Set<String>> pathsToEntryClass = entryClasses.get(e);
            assert !pathsToEntryClass.isEmpty();
            Set<ARType> vulnerabilityTypes = buildCallGraph(e, pathsToEntryClass);
            if (!vulnerabilityTypes.isEmpty()) {
                logger.safeLogInfo(setOfEntryClass, ":done callGraph for  setOfEntryClass:", PythonDependencyAnalyzer.class);
                GlobalVulnerabilityAnalysisResult pathsForThisVulnerability = this.buildVulnerabilityResult
                        (vulnerabilityTypes, vulnerability, logger);
                // Only the vulnerable-elements map is kept; equal maps collapse in the set.
                paths.add(pathsForThisVulnerability.getVulnerableElements());
            }
        }
        boolean found = false;
        for (Map r : paths) {
            result.append(r);
            // found becomes true when any appended map holds at least one value.
            if (r.values().size() > 0) {
                found = true;
            }
        }
        return new Pair<>(result, found);
    }

    // Depth-first search from the last element of `path`: every path that reaches
    // an entry point is added to `paths` as a set of its elements
    @Override
    protected final void findPaths(List<String> path, Map<String, Set<String>> declarationsMap,
                                   Set<String> entryPoints,
                                   Set<Set<String>> paths, Set<String> exploredElements) {
        // Invariant: every element of path is in exploredElements while the call runs, so next is
        // never already in path and remove(next) removes exactly the element just appended.
        String current = path.get(path.size() - 1);
        exploredElements.add(current);
        if (entryPoints.contains(current)) {
            // Paths are stored as sets, so their order is lost and two paths with the same
            // elements count once; the search continues past an entry point.
            paths.add(new HashSet<>(path));
        }
        if (declarationsMap.containsKey(current)) {
            for (String next : declarationsMap.get(current)) {
                if (!exploredElements.contains(next)) {
                    path.add(next);
                    findPaths(path, declarationsMap, entryPoints, paths, exploredElements);
                    path.remove(next);
                }
            }
        }
        // Unmarking on exit lets other branches pass through current again, so every simple path
        // is explored, and their number can grow exponentially with the graph.
        exploredElements.remove(current);
    }
}
