#!/usr/bin/env python3
"""Android part of the Maven build, run at generate-sources (see pom.xml).

- unpacks the AARs that maven-dependency-plugin copied to target/aars (compile) and target/test-aars (test):
  their classes.jar and libs/*.jar go into target/classes or target/test-classes;
- compiles src/main/res, the libraries' res, src/main/assets and the dictionaries (made from src/main/dictionaries)
  with Debian's aapt 1 into target/resources.apk
  and writes each library package's R class from the merged symbol table;
- copies src/main/java, less the sources named in the arguments, to target/main-sources, which the compilers read;
- writes com/android/tools/test_config.properties, where Robolectric finds the resource apk.
"""
import os, re, shutil, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
framework = '/usr/share/android-framework-res/framework-res.apk'
lstar = '0x01010647'  # android.R.attr.lStar (API 31), unknown to the API 29 framework-res that aapt 1 reads


def unpack(aar_dir, classes_dir):
    libs = []
    if not os.path.isdir(aar_dir):
        return libs
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith('.aar'):
            continue
        out = os.path.join(target, 'aar', name[:-4])
        if not os.path.isdir(out):
            zipfile.ZipFile(os.path.join(aar_dir, name)).extractall(out)
            jars = [os.path.join(out, 'classes.jar')]
            libdir = os.path.join(out, 'libs')
            if os.path.isdir(libdir):
                jars += [os.path.join(libdir, j) for j in os.listdir(libdir) if j.endswith('.jar')]
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith('META-INF/versions/')])
        libs.append(out)
    return libs


def sanitized_res(lib):
    """A copy of a library's res/ that aapt 1 reads: the short <id name=".."/> form and lStar taken out."""
    res = os.path.join(lib, 'res')
    if not os.path.isdir(res) or not os.listdir(res):
        return None
    out = os.path.join(target, 'aar-res', os.path.basename(lib))
    if os.path.isdir(out):
        return out
    shutil.copytree(res, out)
    for dirpath, _, files in os.walk(out):
        for f in files:
            if not f.endswith('.xml'):
                continue
            p = os.path.join(dirpath, f)
            text = open(p, encoding='utf-8').read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', new)
            new = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', new)
            new = re.sub(r'\s+android:lStar="[^"]*"', '', new)
            if new != text:
                open(p, 'w', encoding='utf-8').write(new)
    return out


def symbols(path):
    table = {}
    for line in open(path):
        kind, type_, name, value = line.rstrip('\n').split(' ', 3)
        table[(type_, name)] = value
    return table


def package_of(lib):
    manifest = open(os.path.join(lib, 'AndroidManifest.xml'), encoding='utf-8').read()
    return re.search(r'package="([^"]+)"', manifest).group(1)


def library_r(lib, app, gen):
    """R for one library package: its own R.txt's names, with the ids of the merged table."""
    rtxt = os.path.join(lib, 'R.txt')
    if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
        return
    package = package_of(lib)
    lines = [l.rstrip('\n').split(' ', 3) for l in open(rtxt) if l.strip()]
    types = {}
    arrays = {l[2]: l[3] for l in lines if l[0] == 'int[]'}
    for kind, type_, name, value in lines:
        if type_ == 'styleable':
            continue
        if (type_, name) in app:
            types.setdefault(type_, []).append('public static int %s = %s;' % (name, app[(type_, name)]))
    # Styleables: each attribute's id (framework ids as the library gives them, the others from the merged
    # table), sorted by id as aapt does, and the index constants to match.
    owner = {}
    for kind, type_, full, value in lines:
        if kind == 'int' and type_ == 'styleable':
            name = max((a for a in arrays if full.startswith(a + '_')), key=len)
            owner.setdefault(name, []).append((full[len(name) + 1:], int(value)))
    for name, value in arrays.items():
        lib_ids = re.findall(r'0x[0-9a-fA-F]+', value)
        entries = []
        for attr, index in owner.get(name, []):
            if attr.startswith('android_'):
                entries.append((int(lib_ids[index], 16), attr))
            elif ('attr', attr) in app:
                entries.append((int(app[('attr', attr)], 16), attr))
        entries.sort()
        out = types.setdefault('styleable', [])
        out.append('public static int[] %s = { %s };' % (name, ', '.join('0x%08x' % i for i, _ in entries)))
        out += ['public static int %s_%s = %d;' % (name, attr, i) for i, (_, attr) in enumerate(entries)]
    path = os.path.join(gen, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for type_, members in types.items():
            f.write('    public static final class %s {\n' % type_)
            for m in members:
                f.write('        %s\n' % m)
            f.write('    }\n')
        f.write('}\n')


def main():
    global target
    target = sys.argv[1]
    excluded = set(' '.join(sys.argv[2:]).split())
    classes = os.path.join(target, 'classes')
    test_classes = os.path.join(target, 'test-classes')
    libs = unpack(os.path.join(target, 'aars'), classes)
    names = {os.path.basename(l) for l in libs}
    test_aars = os.path.join(target, 'test-aars')
    if os.path.isdir(test_aars):
        for name in os.listdir(test_aars):
            if name[:-4] in names:
                os.remove(os.path.join(test_aars, name))
        unpack(test_aars, test_classes)

    gen = os.path.join(target, 'aapt')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', os.path.join(root, 'src/main/AndroidManifest.xml'),
           '-S', os.path.join(root, 'src/main/res')]
    for lib in libs:
        res = sanitized_res(lib)
        if res:
            cmd += ['-S', res]
    # The dictionaries are made from their text source (build/dictionaries.py) into an assets folder of their own.
    generated_assets = os.path.join(target, 'generated-assets')
    subprocess.run(['python3', os.path.join(root, 'build/dictionaries.py'), generated_assets], check=True, stdout=subprocess.DEVNULL)
    cmd += ['-A', os.path.join(root, 'src/main/assets'), '-A', generated_assets]
    cmd += ['-I', framework, '-J', gen, '--output-text-symbols', gen, '-F', os.path.join(target, 'resources.apk')]
    subprocess.run(cmd, check=True)

    sources = os.path.join(target, 'main-sources')
    shutil.rmtree(sources, ignore_errors=True)
    src = os.path.join(root, 'src/main/java')
    package_dir = os.path.join('education', 'poly', 'tutor')
    shutil.copytree(src, sources, ignore=lambda d, files: [
        f for f in files if os.path.relpath(os.path.join(d, f), os.path.join(src, package_dir)) in excluded])
    app = symbols(os.path.join(gen, 'R.txt'))
    for lib in libs:
        library_r(lib, app, sources)

    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_custom_package=education.poly.tutor\n' % os.path.join(target, 'resources.apk'))


main()
