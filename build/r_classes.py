# Writes the R classes into target/active: each AAR package's R from that AAR's R.txt, and the R of
# the project's own packages (the symbols of src/main/res), all with the ids of the linked table.
import os, re, sys

t, given_src = sys.argv[1], sys.argv[2]
OWN = ['io.trtc.tuikit.chat.uikit', 'com.tencent.qcloud.tuikit.tuicallkit', 'io.trtc.tuikit.atomicx']

def read(path):
    out = {}
    for line in open(path, encoding='utf-8'):
        parts = line.rstrip('\n').split(' ', 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3])
    return out

table = read(os.path.join(t, 'R.txt'))

def write(pkg, keys):
    if os.path.exists(os.path.join(given_src, *pkg.split('.'), 'R.java')):
        return
    types = {}
    for typ, name in keys:
        kind, value = table.get((typ, name), ('int[]' if typ == 'styleable' and '_' not in name else 'int', None))
        if value is None:
            value = '{ }' if kind == 'int[]' else '0'
        value = value.replace('{', '{ ').replace('}', ' }') if kind == 'int[]' else value
        types.setdefault(typ, []).append('    public static %s %s = %s;' % (kind, name, value.strip()))
    out = ['package %s;' % pkg, '', 'public final class R {']
    for typ in sorted(types):
        out.append('  public static final class %s {' % typ)
        out.extend(sorted(types[typ]))
        out.append('  }')
    out.append('}')
    d = os.path.join(t, 'active', *pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, 'R.java'), 'w', encoding='utf-8').write('\n'.join(out) + '\n')

library = set()
packages = {}
for n in sorted(os.listdir(os.path.join(t, 'aar-x'))):
    d = os.path.join(t, 'aar-x', n)
    rtxt, manifest = os.path.join(d, 'R.txt'), os.path.join(d, 'AndroidManifest.xml')
    if not (os.path.exists(rtxt) and os.path.exists(manifest)):
        continue
    pkg = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
    keys = set(read(rtxt))
    library |= keys
    packages.setdefault(pkg, set()).update(keys)
for pkg, keys in packages.items():
    write(pkg, keys)
own = [k for k in table if k not in library]
for pkg in OWN:
    write(pkg, own)
