#!/usr/bin/env python3
"""Unpacks the project's AARs for a plain Maven build (Maven puts no AAR on a class path).

Usage: python3 build/aars.py TARGET_DIR APP_RES_DIR

Reads TARGET_DIR/aars-main.txt and TARGET_DIR/aars-test.txt (written by dependency:build-classpath with
includeTypes=aar) and:
  - puts each AAR's classes.jar and libs/*.jar content into TARGET_DIR/classes (AARs of the main class path)
    or TARGET_DIR/test-classes (AARs only the tests use, such as androidx.test:monitor);
  - copies each AAR's res/ to TARGET_DIR/android/aar/<name>/res, mended for Debian's aapt 10:
      1. <id name="x"/> becomes <item type="id" name="x"/>;
      2. format="..." is dropped from redefined android: attrs (<attr name="android:x" format="..."/>);
      3. every @id/x or @+id/x used in any res dir (the app's included) is declared in
         TARGET_DIR/android/ids/res/values/ids.xml, given to aapt as the last -S;
  - finds the packages whose R class the AARs' classes reference (from their constant pools).
Writes TARGET_DIR/android/res-dirs.txt (one -S dir a line, AARs' mended res then the ids dir) and
TARGET_DIR/android/r-packages.txt (one package a line).
"""
import io
import os
import re
import shutil
import struct
import sys
import zipfile

STAMP = ".unpacked-v1"


def read_list(path):
    if not os.path.isfile(path):
        return []
    text = open(path, encoding="utf-8").read().strip()
    return [p for p in re.split(r"[:\n]", text) if p.strip()]


def aar_name(path):
    # .../<group dirs>/<artifact>/<version>/<artifact>-<version>.aar -> group.artifact-version
    parts = os.path.normpath(path).split(os.sep)
    base = parts[-1][:-4] if parts[-1].endswith(".aar") else parts[-1]
    group = parts[-4] if len(parts) >= 4 else "x"
    return group + "." + base


def class_refs(data):
    """Names of the classes in a class file's constant pool."""
    if data[:4] != b"\xca\xfe\xba\xbe":
        return []
    count = struct.unpack(">H", data[8:10])[0]
    pos, i = 10, 1
    utf, classes = {}, []
    while i < count:
        tag = data[pos]
        if tag == 1:
            n = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            utf[i] = data[pos + 3:pos + 3 + n]
            pos += 3 + n
        elif tag in (3, 4):
            pos += 5
        elif tag in (5, 6):
            pos += 9
            i += 1
        elif tag == 7:
            classes.append(struct.unpack(">H", data[pos + 1:pos + 3])[0])
            pos += 3
        elif tag in (8, 16, 19, 20):
            pos += 3
        elif tag in (9, 10, 11, 12, 17, 18):
            pos += 5
        elif tag == 15:
            pos += 4
        else:
            return []  # unknown constant: give up on this class
        i += 1
    return [utf.get(c, b"").decode("utf-8", "replace") for c in classes]


R_REF = re.compile(r"^((?:[A-Za-z0-9_$]+/)+)R\$[A-Za-z_]+$")


def extract_jar(jar_bytes, dest, rpkgs):
    with zipfile.ZipFile(io.BytesIO(jar_bytes)) as jar:
        for info in jar.infolist():
            if info.is_dir() or (info.filename.startswith("META-INF/") and info.filename.endswith(
                    (".SF", ".RSA", ".DSA", "MANIFEST.MF"))):
                continue
            data = jar.read(info)
            if info.filename.endswith(".class"):
                for name in class_refs(data):
                    m = R_REF.match(name)
                    if m:
                        rpkgs.add(m.group(1).rstrip("/").replace("/", "."))
            out = os.path.join(dest, info.filename)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(data)


ID_TAG = re.compile(r"<id(\s[^>]*?)(/?)>")
ID_CLOSE = re.compile(r"</id\s*>")
ATTR_TAG = re.compile(r"<attr\s[^>]*>")
FORMAT = re.compile(r"\s+format\s*=\s*\"[^\"]*\"")


def mend_values(text):
    text = ID_TAG.sub(lambda m: "<item type=\"id\"" + m.group(1) + m.group(2) + ">", text)
    text = ID_CLOSE.sub("</item>", text)

    def drop_format(m):
        tag = m.group(0)
        if re.search(r"name\s*=\s*\"android:", tag):
            tag = FORMAT.sub("", tag)
        return tag
    return ATTR_TAG.sub(drop_format, text)


def unpack(aar, work, classes_dir):
    """Unpacks one AAR (cached under work/<name>); returns (res dir or None, R packages)."""
    name = aar_name(aar)
    home = os.path.join(work, name)
    stamp = os.path.join(home, STAMP)
    classes_out = os.path.join(home, "classes")
    if not (os.path.isfile(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar)):
        shutil.rmtree(home, ignore_errors=True)
        os.makedirs(classes_out)
        rpkgs = set()
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            for n in names:
                if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                    extract_jar(z.read(n), classes_out, rpkgs)
                elif n.startswith("res/") and not n.endswith("/"):
                    out = os.path.join(home, n)
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    data = z.read(n)
                    if n.endswith(".xml") and n.split("/")[1].startswith("values"):
                        data = mend_values(data.decode("utf-8")).encode("utf-8")
                    with open(out, "wb") as f:
                        f.write(data)
                elif n == "AndroidManifest.xml":
                    with open(os.path.join(home, n), "wb") as f:
                        f.write(z.read(n))
        with open(os.path.join(home, "r-packages.txt"), "w") as f:
            f.write("".join(p + "\n" for p in sorted(rpkgs)))
        open(stamp, "w").close()
    # the AAR's classes onto the class path (once per unpacking)
    placed = os.path.join(classes_dir, ".aars", name)
    if not (os.path.isfile(placed) and os.path.getmtime(placed) >= os.path.getmtime(stamp)):
        shutil.copytree(classes_out, classes_dir, dirs_exist_ok=True)
        os.makedirs(os.path.dirname(placed), exist_ok=True)
        open(placed, "w").close()
    res = os.path.join(home, "res")
    rpkgs = [l.strip() for l in open(os.path.join(home, "r-packages.txt")) if l.strip()]
    has_res = os.path.isdir(res) and any(files for _, _, files in os.walk(res))
    return (res if has_res else None), rpkgs


ID_USE = re.compile(r"@\+?id/([A-Za-z_][A-Za-z0-9_.]*)")


def main():
    target, app_res = sys.argv[1], sys.argv[2]
    work = os.path.join(target, "android", "aar")
    os.makedirs(work, exist_ok=True)
    main_aars = read_list(os.path.join(target, "aars-main.txt"))
    test_aars = [a for a in read_list(os.path.join(target, "aars-test.txt")) if a not in main_aars]

    res_dirs, rpkgs = [], set()
    for aars, classes_dir in ((main_aars, os.path.join(target, "classes")),
                              (test_aars, os.path.join(target, "test-classes"))):
        os.makedirs(classes_dir, exist_ok=True)
        for aar in aars:
            res, pk = unpack(aar, work, classes_dir)
            if aars is main_aars:
                if res:
                    res_dirs.append(res)
                rpkgs.update(pk)

    # mend 3: every id used anywhere is declared
    ids = set()
    for d in ([app_res] if os.path.isdir(app_res) else []) + res_dirs:
        for root, _, files in os.walk(d):
            for fn in files:
                if fn.endswith(".xml"):
                    with open(os.path.join(root, fn), encoding="utf-8", errors="replace") as f:
                        ids.update(ID_USE.findall(f.read()))
    ids_res = os.path.join(target, "android", "ids", "res")
    os.makedirs(os.path.join(ids_res, "values"), exist_ok=True)
    body = "".join('    <item type="id" name="%s"/>\n' % i for i in sorted(ids))
    new = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + body + "</resources>\n"
    ids_xml = os.path.join(ids_res, "values", "ids.xml")
    if not os.path.isfile(ids_xml) or open(ids_xml).read() != new:
        with open(ids_xml, "w") as f:
            f.write(new)
    res_dirs.append(ids_res)

    with open(os.path.join(target, "android", "res-dirs.txt"), "w") as f:
        f.write("".join(d + "\n" for d in res_dirs))
    with open(os.path.join(target, "android", "r-packages.txt"), "w") as f:
        f.write("".join(p + "\n" for p in sorted(rpkgs)))
    print("[aars] %d main AARs, %d test-only AARs, %d res dirs, R packages: %s"
          % (len(main_aars), len(test_aars), len(res_dirs) - 1, " ".join(sorted(rpkgs))))


if __name__ == "__main__":
    main()
