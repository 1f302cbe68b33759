#!/usr/bin/env python3
"""Edits an unpacked AAR's res folder in place so that Debian's aapt v1 accepts it."""
import os
import re
import shutil
import sys

res = sys.argv[1]
for folder in os.listdir(res):
    version = re.search(r"-v(\d+)", folder)
    if version and int(version.group(1)) >= 30:
        shutil.rmtree(os.path.join(res, folder))
        continue
    for name in os.listdir(os.path.join(res, folder)):
        path = os.path.join(res, folder, name)
        if not name.endswith(".xml"):
            continue
        with open(path, encoding="utf-8") as f:
            text = f.read()
        lines = [l for l in text.split("\n") if "android:lStar" not in l]
        text = "\n".join(lines)
        if folder.startswith("values"):
            text = re.sub(r"<id name=(\"[^\"]*\")\s*/>", r'<item type="id" name=\1/>', text)
            text = re.sub(r"<dimen name=(\"[^\"]*\")>([\d.]+%)</dimen>",
                          r'<item type="dimen" format="fraction" name=\1>\2</item>', text)

            def styleable(m):
                seen, out = set(), []
                for line in m.group(0).split("\n"):
                    a = re.search(r'<attr\b[^>]*\bname="([^"]+)"', line)
                    if a:
                        if a.group(1) in seen:
                            continue
                        seen.add(a.group(1))
                        if a.group(1).startswith("android:"):
                            line = re.sub(r'\s+format="[^"]*"', "", line)
                    out.append(line)
                return "\n".join(out)

            text = re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)
        else:
            text = text.replace('"@id/', '"@+id/')
        with open(path, "w", encoding="utf-8") as f:
            f.write(text)
