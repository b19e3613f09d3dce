/*
 * Checked exception that building a call graph result may throw; it carries only a message.
 */
package unnamed;

public class CallGraphException extends Exception {
    public CallGraphException(String message) {
        super(message);
    }
}
