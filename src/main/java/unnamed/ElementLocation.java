/*
 * Parses the string of a vulnerable element into its file, type, member and module, and tests
 * whether a parsed AR node is that element.
 */
package unnamed;

import org.apache.commons.lang.StringUtils;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARType;

import whitesource.via.api.vulnerability.mapping.VulnerableElement;

// where a vulnerable element lies in its library: "<file>@<type>&<member>*<module>"
public class ElementLocation {
    public boolean found;
    public boolean typeFound;
    public boolean memberFound;
    public String filePath;
    public String typeName;
    public String memberName;
    public String moduleName;

    public ElementLocation() {
    }

    /**
     * Example: "pkg/mod.py@Cls&run*pkg" gives file "pkg/mod.py", type "Cls", member "run" and
     * module "pkg". "pkg/mod.py@&run*pkg" has no type, so the member is looked up on the file. The
     * string needs an "@" and a later "*", or declaration is null.
     */
    public ElementLocation(VulnerableElement element) {
        String location = element.getElement();
        filePath = StringUtils.substringBefore(location, "@");
        String declaration = StringUtils.substringBetween(location, "@", "*");
        moduleName = StringUtils.substringAfterLast(location, "*");
        typeName = StringUtils.substringBefore(declaration, "&");
        memberFound = declaration.contains("&");
        memberName = memberFound ? StringUtils.substringAfter(declaration, "&") : null;
        typeFound = !typeName.isEmpty();
        found = true;
    }

    // the type lies in the file and is the member of the type, or of the module when there is no type
    public boolean matches(ARType type) {
        ARFile file = type.getARFile();
        if (!file.getFilepath().equals(filePath)) {
            return false;
        }
        ARType owner = typeFound ? file.getAccessibleType(typeName) : file;
        if (owner == null) {
            return false;
        }
        // The nodes are compared by identity. That holds only because the parser gives the same
        // nodes each time it sees a file.
        return (memberFound ? owner.getAccessibleType(memberName) : owner) == type;
    }
}
