# Prints, as JSON, the declarations of one Python file (classes with their methods, functions and
# the functions nested in them, with their lines), the calls of its module body and of each
# function, and its imports. Each call and import is [absolute file, dotted name in that file],
# resolved with imports.json; calls that resolve to nothing (builtins) are left out.
import ast
import json
import os
import sys

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "imprecise_analysis"))
from DotsExporter import bindings, join, locate, package_of  # noqa: E402

DEFS = (ast.FunctionDef, ast.AsyncFunctionDef, ast.ClassDef)


def children(node):
    """The nodes under a node, without those of the functions and classes declared in it."""
    stack = list(ast.iter_child_nodes(node))
    while stack:
        child = stack.pop()
        yield child
        if not isinstance(child, DEFS):
            stack.extend(ast.iter_child_nodes(child))


def dotted_name(node):
    parts = []
    while isinstance(node, ast.Attribute):
        parts.insert(0, node.attr)
        node = node.value
    return ".".join([node.id] + parts) if isinstance(node, ast.Name) else None


class Exporter:
    def __init__(self, path, modules, tree):
        self.path, self.modules = path, modules
        self.imported = {local: dotted for local, dotted in bindings(tree, package_of(path, modules)) if local}

    def reference(self, name, scopes, cls):
        head, _, rest = name.partition(".")
        if head == "self" and cls and rest:
            return [self.path, cls + "." + rest]
        for qualified, nested in reversed(scopes):
            if head in nested:
                return [self.path, qualified + "." + name if qualified else name]
        if head in self.imported:
            file, dotted = locate(join(self.imported[head], rest), self.modules)
            return [file, dotted] if file and dotted else None
        return None

    def body(self, node, qualified, scopes, cls):
        """The declarations and calls of a module or function body."""
        own = list(children(node))
        defs = sorted((c for c in own if isinstance(c, DEFS)), key=lambda d: d.lineno)
        scopes = scopes + [(qualified, {d.name for d in defs})]
        names = (dotted_name(c.func) for c in own if isinstance(c, ast.Call))
        calls = [self.reference(n, scopes, cls) for n in names if n]
        return {"declarations": [self.declaration(d, qualified, scopes, cls) for d in defs],
                "calls": [c for c in calls if c]}

    def declaration(self, node, outer, scopes, cls):
        qualified = outer + "." + node.name if outer else node.name
        if isinstance(node, ast.ClassDef):
            methods = [c for c in children(node) if isinstance(c, DEFS)]
            declarations = [self.declaration(m, qualified, scopes, qualified) for m in methods]
            result = {"kind": "class", "declarations": declarations, "calls": []}
        else:
            result = dict(self.body(node, qualified, scopes, cls), kind="function")
        return dict(result, name=node.name, line=node.lineno)


def main():
    path = sys.argv[1]
    with open(sys.argv[2]) as f:
        modules = json.load(f)
    with open(path, encoding="utf-8") as f:
        tree = ast.parse(f.read(), path)
    exporter = Exporter(path, modules, tree)
    result = exporter.body(tree, "", [], None)
    result["imports"] = {}
    for local, dotted in exporter.imported.items():
        file, name = locate(dotted, modules)
        if file:
            result["imports"][local] = [file, name]
    print(json.dumps(result))


if __name__ == "__main__":
    main()
