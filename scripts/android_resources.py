#!/usr/bin/env python3
"""The Android part of the build, run by Maven before the compilers.

For every AAR that maven-dependency-plugin copied (OUT/aars/main: the app's, OUT/aars/all: with the tests'):
its classes go to the main or the test class folder, its res/ is merged by Debian's aapt with the app's
src/main/res into OUT/resources.ap_, and the library's R class is written from its R.txt with the final ids
(OUT/r). Robolectric finds the table through com/android/tools/test_config.properties in the test classes.

usage: android_resources.py OUT MAIN_CLASSES TEST_CLASSES
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# R classes that stand in src/main/java with their ids (res/values/public.xml keeps them).
OWN_R = {'pro.teldalio.android', 'pro.teldalio.android.debug', 'androidx.recyclerview',
         'dev.mediacache.alphavideo', 'dev.mediacache.alphavideo.vpx', 'dev.mediacache.rangesource'}
NEWER_MANIFEST_ATTRS = ('dataExtractionRules', 'foregroundServiceType')


def run(*cmd):
    res = subprocess.run(cmd, capture_output=True, text=True)
    if res.returncode:
        sys.exit(' '.join(cmd[:3]) + ' ... failed:\n' + res.stdout + res.stderr)
    return res.stdout


def unpack(aar, dest, classes):
    """Unzips one AAR into dest and its jars into the class folder (service files are joined)."""
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar')):
        if not os.path.exists(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for info in z.infolist():
                if info.is_dir():
                    continue
                target = os.path.join(classes, info.filename)
                os.makedirs(os.path.dirname(target), exist_ok=True)
                data = z.read(info)
                if info.filename.startswith('META-INF/services/') and os.path.exists(target):
                    with open(target, 'ab') as f:
                        f.write(b'\n' + data)
                else:
                    with open(target, 'wb') as f:
                        f.write(data)
    # aapt v1 refuses the short <id name="x"/> in values; the long form means the same.
    for values in glob.glob(os.path.join(dest, 'res', 'values*', '*.xml')):
        text = open(values, encoding='utf-8').read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        if fixed != text:
            open(values, 'w', encoding='utf-8').write(fixed)


def package_of(manifest):
    return re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)


def compat_framework(out, libs):
    """A resource-only package 'android' with the framework attributes that framework-res (API 29) lacks
    and the libraries use, at their real ids from android-all's android.R$attr."""
    jar = glob.glob(os.path.expanduser(
        '~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/*.jar'))[0]
    real = dict(re.findall(r'public static final int (\w+) = (\d+);',
                           run('javap', '-classpath', jar, '-constants', 'android.R$attr')))
    known = set(re.findall(r'spec resource 0x0101\w+ android:attr/(\w+)',
                           run('aapt', 'dump', 'resources', FRAMEWORK)))
    used = set()
    for lib in libs:
        for xml in glob.glob(os.path.join(lib, 'res', '*', '*.xml')):
            used |= set(re.findall(r'android:(\w+)', open(xml, encoding='utf-8', errors='replace').read()))
    missing = sorted(n for n in used if n in real and n not in known)
    root = os.path.join(out, 'compat')
    shutil.rmtree(root, ignore_errors=True)
    os.makedirs(os.path.join(root, 'res', 'values'))
    with open(os.path.join(root, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    fmt = 'reference|string|integer|boolean|color|float|dimension|fraction'
    with open(os.path.join(root, 'res', 'values', 'attrs.xml'), 'w') as f:
        f.write('<resources>\n')
        for n in missing:
            f.write(f'  <attr name="{n}" format="{fmt}"/>\n  <public type="attr" name="{n}" id="0x{int(real[n]):08x}"/>\n')
        f.write('</resources>\n')
    apk = os.path.join(out, 'compat.apk')
    run('aapt', 'package', '-f', '-x', '-M', os.path.join(root, 'AndroidManifest.xml'),
        '-S', os.path.join(root, 'res'), '-I', FRAMEWORK, '-F', apk)
    return apk


def merge_manifests(out, libs):
    """The app's manifest with the libraries' components and permissions added, as Android's build merges
    them (what Robolectric reads): ${applicationId} filled in, a provider declared twice keeps both's meta-data."""
    android = '{http://schemas.android.com/apk/res/android}name'
    ET.register_namespace('android', 'http://schemas.android.com/apk/res/android')
    ET.register_namespace('tools', 'http://schemas.android.com/tools')
    app = ET.parse('src/main/AndroidManifest.xml').getroot()
    package = app.get('package')
    application = app.find('application')
    named = {(e.tag, e.get(android)): e for e in application}
    permissions = {e.get(android) for e in app.findall('uses-permission')}
    for lib in libs:
        path = os.path.join(lib, 'AndroidManifest.xml')
        if not os.path.exists(path):
            continue
        text = open(path, encoding='utf-8').read().replace('${applicationId}', package)
        root = ET.fromstring(text)
        for perm in root.findall('uses-permission'):
            if perm.get(android) not in permissions:
                permissions.add(perm.get(android))
                app.insert(list(app).index(application), perm)
        for element in root.findall('application/*'):
            if any(k.endswith('}node') and v.startswith('remove') for k, v in element.attrib.items()):
                continue
            key = (element.tag, element.get(android))
            if key not in named:
                named[key] = element
                application.append(element)
            elif element.tag == 'provider':
                have = {m.get(android) for m in named[key].findall('meta-data')}
                named[key].extend(m for m in element.findall('meta-data') if m.get(android) not in have)
    merged = os.path.join(out, 'AndroidManifest-merged.xml')
    ET.ElementTree(app).write(merged, encoding='utf-8', xml_declaration=True)
    return merged


def symbols(path):
    """R.txt lines as {(type, name): (java type, value)}."""
    table = {}
    for line in open(path, encoding='utf-8'):
        parts = line.split(' ', 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table


def write_r(out, package, entries, final):
    folder = os.path.join(out, 'r', *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    lines = [f'package {package};\n', 'public final class R {', '    private R() {}']
    for rtype in sorted({t for t, _ in entries}):
        lines.append(f'    public static final class {rtype} {{')
        for t, name in sorted(entries):
            if t != rtype or (t, name) not in final:
                continue
            jtype, value = final[(t, name)]
            if jtype == 'int[]':
                lines.append(f'        public static int[] {name} = {value};')
            else:
                lines.append(f'        public static int {name} = {value};')
        lines.append('    }')
    lines.append('}\n')
    with open(os.path.join(folder, 'R.java'), 'w') as f:
        f.write('\n'.join(lines))


def main(out, main_classes, test_classes):
    aars = sorted(glob.glob(os.path.join(out, 'aars', 'all', '**', '*.aar'), recursive=True))
    main_names = {os.path.basename(p) for p in glob.glob(os.path.join(out, 'aars', 'main', '**', '*.aar'), recursive=True)}
    libs = []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(out, 'aar', name)
        classes = main_classes if name + '.aar' in main_names else test_classes
        if not os.path.exists(os.path.join(classes, '.unpacked-' + name)):
            shutil.rmtree(dest, ignore_errors=True)
            unpack(aar, dest, classes)
            os.makedirs(classes, exist_ok=True)
            open(os.path.join(classes, '.unpacked-' + name), 'w').close()
        libs.append(dest)

    compat = compat_framework(out, libs)
    # aapt reads the manifest for its package and resource references only (Robolectric reads the text):
    # attributes newer than framework-res's API 29 are left out of its copy.
    merged = merge_manifests(out, libs)
    manifest = os.path.join(out, 'AndroidManifest.xml')
    with open(manifest, 'w', encoding='utf-8') as f:
        f.write(re.sub(r'\s+android:(%s)="[^"]*"' % '|'.join(NEWER_MANIFEST_ATTRS), '',
                       open(merged, encoding='utf-8').read()))
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-S', 'src/main/res']
    for lib in libs:
        if os.path.isdir(os.path.join(lib, 'res')):
            cmd += ['-S', os.path.join(lib, 'res')]
    if os.path.isdir('src/main/assets'):
        cmd += ['-A', 'src/main/assets']
    gen = os.path.join(out, 'gen')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd += ['-I', FRAMEWORK, '-I', compat, '-J', gen, '--output-text-symbols', out,
            '-F', os.path.join(out, 'resources.ap_')]
    run(*cmd)

    final = symbols(os.path.join(out, 'R.txt'))
    shutil.rmtree(os.path.join(out, 'r'), ignore_errors=True)
    by_package = {}
    for lib in libs:
        rtxt = os.path.join(lib, 'R.txt')
        if not os.path.exists(rtxt) or not os.path.getsize(rtxt):
            continue
        by_package.setdefault(package_of(os.path.join(lib, 'AndroidManifest.xml')), set()).update(symbols(rtxt))
    for package, entries in by_package.items():
        if package not in OWN_R:
            write_r(out, package, entries, final)

    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f'android_resource_apk={os.path.abspath(os.path.join(out, "resources.ap_"))}\n'
                f'android_merged_manifest={os.path.abspath(merged)}\n'
                f'android_merged_assets={os.path.abspath("src/main/assets")}\n'
                'android_custom_package=pro.teldalio.android\n')


if __name__ == '__main__':
    main(*sys.argv[1:4])
