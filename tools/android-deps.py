#!/usr/bin/env python3
"""Resolve Android (AAR) dependencies the way Gradle does and print a flat Maven <dependency> list.

Why: Gradle-published POMs often name AAR dependencies without <type>aar</type> (Maven then asks
for a .jar that does not exist), pin exact versions with [x] ranges (Maven then fails with
"Could not resolve version conflict"), and Maven takes the nearest version where Gradle takes the
highest. This script reads the POMs itself (fetching missing ones with mvn), picks the highest
version of every groupId:artifactId, takes the type from each POM's <packaging>, and prints every
artifact of the closure with an explicit <type> and a wildcard exclusion, so Maven resolves nothing
transitively for them.

Usage: tools/android-deps.py android-deps.txt [pom.xml]
       without pom.xml it prints the list; with it, it rewrites the lines between
       "<!-- BEGIN android-deps" and "<!-- END android-deps -->" in that pom.
       android-deps.txt: one groupId:artifactId:version a line (# comments allowed); a line
       "!groupId:artifactId" leaves that artifact (and what only it brings) out.
"""
import os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

REPO = os.path.expanduser(os.environ.get("M2_REPO", "~/.m2/repository"))
NS = "{http://maven.apache.org/POM/4.0.0}"

def vkey(v):
    parts = re.split(r"[.\-]", v)
    return [(0, int(p), "") if p.isdigit() else (-1, 0, p) for p in parts]  # 1.0-alpha01 < 1.0

def pom_path(g, a, v):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.pom")

def fetch(coords):
    """Download the POMs of coords (list of (g,a,v)) in one mvn run."""
    missing = [c for c in coords if not os.path.exists(pom_path(*c))]
    if not missing:
        return
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>" for g, a, v in missing)
    pom = ("<project xmlns='http://maven.apache.org/POM/4.0.0'><modelVersion>4.0.0</modelVersion>"
           "<groupId>x</groupId><artifactId>pom-fetch</artifactId><version>1</version>"
           f"<dependencies>{deps}</dependencies></project>")
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, "pom.xml"), "w") as f:
            f.write(pom)
        r = subprocess.run(["mvn", "-q", "-B", "-f", os.path.join(d, "pom.xml"), f"-Dmaven.repo.local={REPO}",
                            "dependency:resolve"],
                           stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
        if r.returncode != 0:
            sys.stderr.write(r.stdout)
            sys.exit(f"could not fetch POMs of {missing}")

def text(el, tag):
    x = el.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None

_cache = {}
def read_pom(g, a, v):
    """-> (packaging, [(g, a, v, scope, optional)])"""
    if (g, a, v) in _cache:
        return _cache[(g, a, v)]
    root = ET.parse(pom_path(g, a, v)).getroot()
    props = {"project.version": v, "project.groupId": g, "pom.version": v}
    pe = root.find(NS + "properties")
    if pe is not None:
        for p in pe:
            props[p.tag.replace(NS, "")] = (p.text or "").strip()
    sub = lambda s: re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s) if s else s
    managed = {}
    dm = root.find(NS + "dependencyManagement/" + NS + "dependencies")
    if dm is not None:
        for d in dm.findall(NS + "dependency"):
            managed[(sub(text(d, "groupId")), sub(text(d, "artifactId")))] = sub(text(d, "version"))
    deps = []
    ds = root.find(NS + "dependencies")
    if ds is not None:
        for d in ds.findall(NS + "dependency"):
            dg, da = sub(text(d, "groupId")), sub(text(d, "artifactId"))
            dv = sub(text(d, "version")) or managed.get((dg, da))
            if dv is None:  # managed in a parent POM: list it in the input file
                sys.stderr.write(f"{g}:{a}:{v}: no version for {dg}:{da} (skipped)\n")
                continue
            dv = re.sub(r"^[\[\(]([^,\]\)]*).*$", r"\1", dv)  # [1.7.0] / [1.0,2.0) -> lower bound
            deps.append((dg, da, dv, text(d, "scope") or "compile", text(d, "optional") == "true"))
    res = (text(root, "packaging") or "jar", deps)
    _cache[(g, a, v)] = res
    return res

def main():
    roots, banned = [], set()
    for line in open(sys.argv[1]):
        line = line.split("#")[0].strip()
        if not line:
            continue
        if line.startswith("!"):
            banned.add(line[1:])
        else:
            g, a, v = line.split(":")
            roots.append((g, a, v))
    chosen = {}                      # (g, a) -> version
    for g, a, v in roots:
        if vkey(v) > vkey(chosen.get((g, a), "0")):
            chosen[(g, a)] = v
    while True:                      # walk from the roots with the versions chosen so far
        seen, frontier, reached = set(), [(g, a) for g, a, _ in roots], {}
        changed = False
        while frontier:
            fetch([(g, a, chosen[(g, a)]) for g, a in frontier])
            nxt = []
            for g, a in frontier:
                if (g, a) in seen:
                    continue
                seen.add((g, a))
                fetch([(g, a, chosen[(g, a)])])   # its version may have risen since the batch fetch
                pkg, deps = read_pom(g, a, chosen[(g, a)])
                reached[(g, a)] = pkg
                for dg, da, dv, scope, opt in deps:
                    if scope not in ("compile", "runtime") or opt or f"{dg}:{da}" in banned:
                        continue
                    if vkey(dv) > vkey(chosen.get((dg, da), "0")):
                        if (dg, da) in chosen:
                            changed = True
                        chosen[(dg, da)] = dv
                    nxt.append((dg, da))
            frontier = [x for x in nxt if x not in seen]
        if not changed:
            break
    # kotlin-stdlib >= 1.8 holds what kotlin-stdlib-jdk7/-jdk8/-common held (Gradle aligns them by
    # constraints; -common 2.x has no jar): leave the old ones out, or their classes clash
    kv = chosen.get(("org.jetbrains.kotlin", "kotlin-stdlib"))
    if kv and vkey(kv) >= vkey("1.8.0"):
        for a in ("kotlin-stdlib-jdk7", "kotlin-stdlib-jdk8", "kotlin-stdlib-common"):
            reached.pop(("org.jetbrains.kotlin", a), None)
    lines = []
    for (g, a) in sorted(reached):
        pkg = reached[(g, a)]
        if pkg == "pom":
            continue
        typ = "<type>aar</type>" if pkg == "aar" else ""
        lines.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{chosen[(g, a)]}</version>"
                     f"{typ}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
    block = "\n".join(lines) + "\n"
    if len(sys.argv) > 2:            # rewrite the block between the markers in the given pom.xml
        pom = open(sys.argv[2]).read()
        begin, end = "<!-- BEGIN android-deps", "    <!-- END android-deps -->"
        s = pom.index("\n", pom.index(begin)) + 1
        e = pom.index(end)
        open(sys.argv[2], "w").write(pom[:s] + block + pom[e:])
    else:
        sys.stdout.write(block)

if __name__ == "__main__":
    main()
