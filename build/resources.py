#!/usr/bin/env python3
"""Links the app's resources with Debian's aapt, as the generate-sources step of pom.xml.

Unpacks every AAR that maven-dependency-plugin copied to target/aar, puts its classes into
target/classes, adapts a copy of its resources to aapt 1 and the API 29 framework-res.apk, then
makes the R classes (target/generated-sources/r) and target/resources.apk for Robolectric.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

target = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else "target")
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
framework = "/usr/share/android-framework-res/framework-res.apk"
work = os.path.join(target, "aar-unpacked")
classes = os.path.join(target, "classes")
r_dir = os.path.join(target, "generated-sources", "r")

shutil.rmtree(work, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
os.makedirs(r_dir, exist_ok=True)


def fix_styleable(match):
    seen = set()

    def attr(m):
        name = m.group(1)
        if name in seen:
            return ""
        seen.add(name)
        text = m.group(0)
        if name.startswith("android:"):
            text = re.sub(r'\s+format="[^"]*"', "", text)
        return text

    body = re.sub(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', attr, match.group(2), flags=re.S)
    return match.group(1) + body + match.group(3)


def fix_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*(?:/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro\s+name="[^"]+">.*?</macro>', "", text, flags=re.S)
    text = re.sub(r'<attr\b[^>]*?name="android:lStar"[^>]*/>', "", text)
    text = re.sub(r'<item\s+name="android:lStar">.*?</item>', "", text, flags=re.S)
    text = re.sub(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', fix_styleable, text, flags=re.S)
    text = re.sub(r'<dimen\s+name="([^"]+)">([^<]*%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    return text


def apply_macros(text, macros):
    for _ in range(5):
        new = re.sub(r'@macro/(\w+)', lambda m: macros.get(m.group(1), m.group(0)), text)
        if new == text:
            break
        text = new
    return text


res_dirs = []
packages = []
for aar in sorted(glob.glob(os.path.join(target, "aar", "*.aar"))):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(work, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes)
    manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    res = os.path.join(out, "res")
    if os.path.isdir(res):
        res_dirs.append(res)

# Macros (Material) are collected from every library first, then put in place of references.
macros = {}
for res in res_dirs:
    for f in glob.glob(os.path.join(res, "values*", "*.xml")):
        for m in re.finditer(r'<macro\s+name="([^"]+)">(.*?)</macro>', open(f, encoding="utf-8").read(), re.S):
            macros[m.group(1)] = m.group(2).strip()

for res in res_dirs:
    for folder in os.listdir(res):
        path = os.path.join(res, folder)
        v = re.search(r'-v(\d+)$', folder)
        if v and int(v.group(1)) >= 30:
            shutil.rmtree(path)
            continue
        for f in glob.glob(os.path.join(path, "*.xml")):
            text = open(f, encoding="utf-8").read()
            new = apply_macros(text, macros)
            if folder.startswith("values"):
                new = fix_values(new)
            else:
                new = re.sub(r'\s+android:lStar="[^"]*"', "", new)
            if folder.startswith("layout"):
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                open(f, "w", encoding="utf-8").write(new)

command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
           "-S", os.path.join(base, "src", "main", "res")]
for res in res_dirs:
    command += ["-S", res]
command += ["-A", os.path.join(base, "src", "main", "assets"), "-I", framework,
            "-J", r_dir, "-F", os.path.join(target, "resources.apk"),
            "--extra-packages", ":".join(sorted(set(packages)))]
subprocess.run(command, check=True)

# androidx.core reads ColorStateListItem_android_lStar, which the step above removed: put
# android.R.attr.lStar (API 35) back in its place.
for f in glob.glob(os.path.join(r_dir, "**", "R.java"), recursive=True):
    text = open(f, encoding="utf-8").read()
    if "int[] ColorStateListItem" not in text:
        continue
    text = re.sub(r'(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f), ', r'\1, 0x01010647, ', text)
    text = re.sub(r'ColorStateListItem_alpha = \d+;', 'ColorStateListItem_alpha = 3;\n'
                  '        public static final int ColorStateListItem_android_lStar = 2;', text)
    text = re.sub(r'ColorStateListItem_lStar = \d+;', 'ColorStateListItem_lStar = 4;', text)
    open(f, "w", encoding="utf-8").write(text)
