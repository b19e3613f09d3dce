/*
 * Gives the parser for a language, as the common type the analysis works with.
 */
package unnamed;

import java.io.File;

import org.whitesource.analysis.ar.nodes.ARFile;

// makes the parser of a language
public abstract class LanguageParserFactory {
    public static LanguageParserFactory create(Language language) {
        // Every call returns a new LanguageParser with an empty cache, whatever the language.
        return new LanguageParser();
    }

    public abstract ARFile parse(String file, String importsJson, File scriptsDir) throws AnalysisException;
}
