/*
 * Filters a supplied collection by a pluggable string matcher.
 */
package unnamed;

import java.util.Collection;
import java.util.function.Supplier;
import java.util.stream.Collectors;

// finds, among the values that it is given, those that its matcher accepts for a key
public class SearchIndex<T> {
    public interface Matcher {
        boolean matches(String key, String value);
    }

    private final Supplier<Collection<T>> values;
    /**
     * Must be set before search, or search throws a NullPointerException.
     */
    public Matcher suffixMatcher;

    public SearchIndex(Supplier<Collection<T>> values) {
        this.values = values;
    }

    public Collection<T> search(String key) {
        // The values are fetched on every search, so later changes in the supplier show up. Each
        // value is compared by its string form.
        return values.get().stream()
                .filter(value -> suffixMatcher.matches(key, String.valueOf(value)))
                .collect(Collectors.toList());
    }
}
