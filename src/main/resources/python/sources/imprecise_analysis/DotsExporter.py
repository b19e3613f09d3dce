# Follows the imports of every .py file of a project into its site packages, transitively, and
# writes the import graph as .dot lines ("A" -> "B" for A imports B) and data/imports.json
# (module name -> absolute file).
import argparse
import ast
import json
import os


def join(*parts):
    """A dotted name of the parts that are not empty."""
    return ".".join(p for p in parts if p)


def module_files(name, path):
    """The modules under a site package entry: a package folder or a .py file."""
    if os.path.isfile(path):
        return {name: path}
    modules = {}
    for folder, dirs, files in os.walk(path):
        dirs[:] = [d for d in dirs if not d.startswith(".") and d != "venv"]
        for f in files:
            if f.endswith(".py"):
                rel = os.path.relpath(os.path.join(folder, f), path)[:-3].split(os.sep)
                if rel[-1] == "__init__":
                    rel = rel[:-1]
                modules[join(name, *rel)] = os.path.join(folder, f)
    return modules


def package_of(path, modules):
    """The package that the relative imports of a file start from."""
    name = next((n for n, p in modules.items() if p == path), "")
    return name if path.endswith("__init__.py") else name.rpartition(".")[0]


def bindings(tree, package):
    """Each name that the file binds by an import, with the dotted name that it stands for."""
    for node in ast.walk(tree):
        if isinstance(node, ast.Import):
            for alias in node.names:
                local = alias.asname or alias.name.split(".")[0]
                yield local, alias.name if alias.asname else local
                yield None, alias.name
        elif isinstance(node, ast.ImportFrom):
            base = node.module or ""
            if node.level:
                parts = package.split(".") if package else []
                parts = parts[:len(parts) - node.level + 1]
                base = join(*parts, base)
            for alias in node.names:
                if alias.name != "*":
                    yield alias.asname or alias.name, base + "." + alias.name
            yield None, base


def locate(dotted, modules):
    """The longest module that starts the dotted name, and the rest of the name."""
    parts = dotted.split(".")
    for i in range(len(parts), 0, -1):
        module = ".".join(parts[:i])
        if module in modules:
            return modules[module], ".".join(parts[i:])
    return None, None


def parse(path):
    with open(path, encoding="utf-8", errors="replace") as source:
        try:
            return ast.parse(source.read(), path)
        except SyntaxError:
            return ast.Module(body=[], type_ignores=[])


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("-d", required=True, help="project folder")
    parser.add_argument("-e", required=True, help="folder of the .dot files")
    parser.add_argument("-s", required=True, help="site_packages.json")
    args = parser.parse_args()

    with open(args.s) as f:
        site_packages = json.load(f)
    modules = {}
    for name, path in site_packages.items():
        modules.update(module_files(name, path))
    project = module_files("", args.d)
    modules.update(project)

    top = os.path.dirname(args.d)
    project_files = set(project.values())
    node = lambda p: os.path.relpath(p, top) if p in project_files else p
    queue, seen, edges = list(project_files), set(project_files), []
    while queue:
        path = queue.pop()
        for _, dotted in bindings(parse(path), package_of(path, modules)):
            imported, _ = locate(dotted, modules)
            if imported and imported != path:
                edges.append('"%s" -> "%s";' % (node(path), node(imported)))
                if imported not in seen:
                    seen.add(imported)
                    queue.append(imported)

    os.makedirs(args.e, exist_ok=True)
    with open(os.path.join(args.e, "imports.dot"), "w") as f:
        f.write("digraph imports {\n%s\n}\n" % "\n".join(sorted(set(edges))))
    data = os.path.join(args.e, "..", "data")
    os.makedirs(data, exist_ok=True)
    with open(os.path.join(data, "imports.json"), "w") as f:
        json.dump(modules, f, indent=2)


if __name__ == "__main__":
    main()
