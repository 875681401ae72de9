#!/usr/bin/env python3
"""Print aapt2 --stable-ids lines from the given R.java, so every resource that res/ defines keeps the given id.
Usage: stable-ids.py R.java res-dir app-package
Style fields in R.java have '.' turned into '_': the real names are taken from res/values*/ style definitions."""
import glob, re, sys
r_java, res, pkg = sys.argv[1:4]
styles = {}
for f in glob.glob(res + '/values*/*.xml'):
    for name in re.findall(r'<style\s+name="([^"]+)"', open(f, encoding='utf-8').read()):
        styles[name.replace('.', '_')] = name
t = open(r_java, encoding='utf-8').read()
for cls, body in re.findall(r'public static final class (\w+) \{(.*?)\n        private \1\(\)', t, re.S):
    if cls == 'styleable':
        continue
    for name, v in re.findall(r'int (\w+) = (\d+);', body):
        if cls == 'style':
            name = styles.get(name, name)
        print(f'{pkg}:{cls}/{name} = 0x{int(v):08x}')
