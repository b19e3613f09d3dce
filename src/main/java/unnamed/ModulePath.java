/*
 * Lombok equality by root lets a ModulePath key maps, so files under one root gather in one set.
 */
package unnamed;

import java.nio.file.Path;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

// the root folder that a group of reachable files is named under
@AllArgsConstructor
@EqualsAndHashCode
public class ModulePath {
    public Path root;
}
