/*
 * Checked exception for a failed analysis step; it carries only a message.
 */
package unnamed;

public class AnalysisException extends Exception {
    public AnalysisException(String message) {
        super(message);
    }
}
