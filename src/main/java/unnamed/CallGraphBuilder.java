/*
 * Builds call graphs by resolving each call a type makes to the type it reaches. build starts from
 * every declared type and recurses depth-first into each target, adding it to the caller's
 * targets. Calls into files the selector rejects are left unresolved, and the caller stays
 * unmarked in the shared state. A later build with another selector can then follow those calls.
 * Parsing goes through the parser's cache, so a file gives the same nodes in every build.
 */
package unnamed;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARType;

/*
 * Builds a call graph: resolves the calls of the given types to the types that they reach, parsing
 * the files that the selector selects, and walks on from each target.
 */
public class CallGraphBuilder {
    // bounds the imports followed for one name, in case two files import it from each other
    private static final int MAX_IMPORT_HOPS = 32;

    private final String importsJson;
    private final TargetSelector targetSelector;
    private final Consumer<String> errorHandler;
    private final LanguageParser parser;
    // set when a call is not followed because its file is not selected
    private boolean skipped;

    public CallGraphBuilder(Language language, String importsJson, TargetSelector targetSelector,
                            Consumer<String> errorHandler, LanguageParser parser) {
        this.importsJson = importsJson;
        this.targetSelector = targetSelector;
        this.errorHandler = errorHandler;
        this.parser = parser;
    }

    public void build(Map<ARFile, Set<ARType>> declaredTypesByFile, CallGraphState state) {
        declaredTypesByFile.values().forEach(types -> types.forEach(type -> expand(type, state)));
    }

    private void expand(ARType type, CallGraphState state) {
        // A type already in the set stops the recursion, which also ends cycles of calls.
        if (!state.visitedTypes.add(type)) {
            return;
        }
        boolean complete = true;
        for (List<String> call : type.getCalls()) {
            // Reset per call because resolve sets it only when it meets an unselected file.
            skipped = false;
            // A call is a pair: the file it points into and a dotted name within that file.
            ARType target = resolve(call.get(0), call.get(1), 0);
            complete &= !skipped;
            if (target != null) {
                // The edge is added before the recursion, so the caller keeps its edge even when
                // the target was visited earlier.
                type.getTargets().add(target);
                expand(target, state);
            }
        }
        if (!complete) {
            // left unmarked, so that a build for another rough path follows the skipped calls
            state.visitedTypes.remove(type);
        }
    }

    // the type that a dotted name of a file stands for, following the names that the file imports
    private ARType resolve(String filePath, String name, int hops) {
        if (!targetSelector.selects(new File(filePath))) {
            skipped = true;
            return null;
        }
        ARFile file;
        try {
            file = parser.parse(filePath, importsJson, parser.scriptsDir);
        } catch (AnalysisException e) {
            // A parse failure is reported and the call dropped, but it does not count as skipped,
            // so the caller can still be marked visited.
            errorHandler.accept(e.getMessage());
            return null;
        }
        List<String> parts = Arrays.asList(name.split("\\."));
        ARType type = file.getAccessibleType(parts.get(0));
        // An imported name maps to the file it comes from and its name in that file.
        List<String> imported = file.getImports().get(parts.get(0));
        if (type == null && imported != null && hops < MAX_IMPORT_HOPS) {
            // Example: "b.C.run", where "b" is imported as ["lib/b.py", ""], becomes "C.run" in
            // lib/b.py. Empty parts are dropped, so calling the module "b" alone gives an empty
            // name and null.
            String importedName = Stream.concat(Stream.of(imported.get(1)), parts.stream().skip(1))
                    .filter(part -> !part.isEmpty()).collect(Collectors.joining("."));
            return importedName.isEmpty() ? null : resolve(imported.get(0), importedName, hops + 1);
        }
        // The remaining parts walk down nested declarations; a missing one makes the result null.
        for (int i = 1; type != null && i < parts.size(); i++) {
            type = type.getAccessibleType(parts.get(i));
        }
        // A call to a class resolves to its __init__ when the class declares one.
        if (type instanceof ARClass && type.getAccessibleType("__init__") != null) {
            return type.getAccessibleType("__init__");
        }
        return type;
    }
}
