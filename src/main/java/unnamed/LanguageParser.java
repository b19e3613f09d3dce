/*
 * Turns a Python file into a tree of AR nodes by running an external Python script and reading its
 * JSON output. parse calls export for a file it has not seen, then builds an ARFile with its
 * imports and fills in the nested declarations and calls. The resulting ARFile is cached by path.
 * CallGraphBuilder and ElementLocation rely on this cache for their identity checks, which hold
 * until init clears it.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.Position;

/*
 * Parses Python files with the bundled AstExporter.py into AR nodes, and keeps each file that it
 * parsed, so that a file parsed again gives the same nodes.
 */
public class LanguageParser extends LanguageParserFactory {
    /**
     * Keyed by the path string as given, so two spellings of one file are parsed twice.
     */
    private final Map<String, ARFile> parsedFiles = new HashMap<>();
    // the scripts folder of the last parse
    File scriptsDir;

    // what AstExporter.py prints for a file and for each of its declarations
    private static class Node {
        String kind;
        String name;
        int line;
        List<Node> declarations = new ArrayList<>();
        /**
         * Each call is a pair of target file and dotted name, which CallGraphBuilder reads.
         */
        List<List<String>> calls = new ArrayList<>();
        /**
         * Each imported name maps to its source file and its name there.
         */
        Map<String, List<String>> imports = new HashMap<>();
    }

    public void init() {
        // After a clear, a file parsed again gives new nodes, which no longer equal nodes taken
        // earlier.
        parsedFiles.clear();
    }

    @Override
    public ARFile parse(String file, String importsJson, File scriptsDir) throws AnalysisException {
        this.scriptsDir = scriptsDir;
        ARFile parsed = parsedFiles.get(file);
        if (parsed == null) {
            Node node = export(file, importsJson, scriptsDir);
            parsed = new ARFile(file);
            parsed.getImports().putAll(node.imports);
            fill(parsed, node, parsed);
            parsedFiles.put(file, parsed);
        }
        return parsed;
    }

    private static Node export(String file, String importsJson, File scriptsDir) throws AnalysisException {
        // The script path is resolved under the folder given on each call.
        String script = new File(scriptsDir, "sources/precise_analysis/AstExporter.py").getPath();
        try {
            // The interpreter comes from the "python" system property, with python3 as the
            // default. Standard error is passed through, so the script's errors appear in this
            // process's output.
            Process process = new ProcessBuilder(Settings.getOrDefault("python", "python3"), script, file, importsJson)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Node node;
            try (Reader reader = new InputStreamReader(process.getInputStream())) {
                // The whole output is read before waitFor, so the script cannot block on a full
                // pipe.
                node = new Gson().fromJson(reader, Node.class);
            }
            // A non-zero exit or empty output is a failure, even if some JSON was read.
            if (process.waitFor() != 0 || node == null) {
                throw new AnalysisException("AstExporter.py failed on " + file + " with exit code " + process.exitValue());
            }
            return node;
        } catch (IOException | InterruptedException | RuntimeException e) {
            throw new AnalysisException("AstExporter.py failed on " + file + ": " + e);
        }
    }

    /**
     * Each declaration gets its own calls and declarations through recursion. Kind "class" makes
     * an ARClass, anything else an ARType, and all of them point to the same file.
     */
    private static void fill(ARType type, Node node, ARFile file) {
        type.getCalls().addAll(node.calls);
        for (Node declaration : node.declarations) {
            Position position = new Position(declaration.line);
            ARType declared = "class".equals(declaration.kind)
                    ? new ARClass(declaration.name, position, file) : new ARType(declaration.name, position, file);
            fill(declared, declaration, file);
            type.getDeclarations().add(declared);
        }
    }
}
