/*
 * The languages the parser factory accepts; Python is the only one.
 */
package unnamed;

public enum Language {
    Python
}
