/*
 * Immutable pair whose Lombok equality lets pairs serve as set members and map keys.
 */
package unnamed;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode
public class Pair<A, B> {
    public final A first;
    public final B second;
}
