/*
 * Checks that a call into a file the TargetSelector rejects is picked up by a later build sharing
 * the same CallGraphState. The first build, allowing only app.py, leaves main with no targets and
 * keeps it out of visitedTypes. The second build, allowing every file, resolves lib.run() to run
 * in lib.py.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARType;

class CallGraphBuilderTest {
    @TempDir
    Path dir;

    @Test
    void aCallSkippedForAnUnselectedFileIsFollowedByTheNextBuild() throws Exception {
        Path app = Files.write(dir.resolve("app.py"), List.of("import lib", "", "", "def main():", "    lib.run()"));
        Path lib = Files.write(dir.resolve("lib.py"), List.of("def run():", "    return 1"));
        // imports.json maps each module name to its absolute file; the parser and both builds read
        // it to resolve lib.run() to lib.py.
        String imports = Files.writeString(dir.resolve("imports.json"),
                "{\"app\": \"" + app + "\", \"lib\": \"" + lib + "\"}").toString();
        LanguageParser parser = new LanguageParser();
        ARFile appFile = parser.parse(app.toString(), imports, ResourceExtractor.getSourceDir());
        ARType main = appFile.getAccessibleType("main");
        CallGraphState state = new CallGraphState();

        // Assertions::fail is passed where the builder takes a callback, so the test fails if the
        // builder ever invokes it.
        new CallGraphBuilder(Language.Python, imports, new TargetSelector(file -> file.getName().equals("app.py"), file -> false),
                Assertions::fail, parser).build(Map.of(appFile, Set.of(main)), state);
        assertEquals(Set.of(), main.getTargets());
        // Because main was not marked visited, the second build over the same state processes it
        // again instead of skipping it.
        assertFalse(state.visitedTypes.contains(main));

        new CallGraphBuilder(Language.Python, imports, new TargetSelector(file -> true, file -> false),
                Assertions::fail, parser).build(Map.of(appFile, Set.of(main)), state);
        assertEquals("run", main.getTargets().iterator().next().getName());
    }
}
