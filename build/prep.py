#!/usr/bin/env python3
"""Prepara la compilación Android con Maven (lo llama pom.xml en generate-sources).

1. Pone las clases de cada AAR (classes.jar y libs/*.jar) en target/classes, o en
   target/test-classes para los AAR que solo usan los tests.
2. aapt genera R para la app y para cada paquete AAR con recursos, y resources.ap_.
3. Escribe com/android/tools/test_config.properties para Robolectric.
"""
import glob, os, re, shutil, subprocess, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
t = os.path.join(base, 'target')

# 1. Clases de los AAR
main_aars = sorted(glob.glob(os.path.join(t, 'aars/main/*.aar')))
main_names = {os.path.basename(a) for a in main_aars}
test_aars = [a for a in sorted(glob.glob(os.path.join(t, 'aars/all/*.aar')))
             if os.path.basename(a) not in main_names]
stamp = os.path.join(t, 'aars/.extracted')

def extract_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with z.open(name) as f, zipfile.ZipFile(f) as jar:
                    for entry in jar.namelist():
                        if entry != 'META-INF/MANIFEST.MF':
                            jar.extract(entry, dest)

if not os.path.exists(stamp):
    for aar in main_aars:
        extract_classes(aar, os.path.join(t, 'classes'))
    for aar in test_aars:
        extract_classes(aar, os.path.join(t, 'test-classes'))
    open(stamp, 'w').close()

# 2. Recursos
res_root = os.path.join(t, 'aar-res')
shutil.rmtree(res_root, ignore_errors=True)
res_dirs, packages, activities = [], [], []
for aar in main_aars + test_aars:
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        manifest = z.read('AndroidManifest.xml').decode('utf-8')
        if aar in test_aars:
            activities += re.findall(r'<activity\b[^>]*?/>|<activity\b.*?</activity>', manifest, re.S)
        res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not res:
            continue
        dest = os.path.join(res_root, name)
        for n in res:
            z.extract(n, dest)
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    res_dirs.append(os.path.join(dest, 'res'))
    # aapt v1 no acepta <id name=.../> ni android:lStar
    for xml in glob.glob(os.path.join(dest, 'res/values*/*.xml')):
        text = open(xml, encoding='utf-8').read()
        fixed = re.sub(r'<id name=', '<item type="id" name=', text)
        fixed = re.sub(r'<item type="id" name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', fixed)
        fixed = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', fixed)
        fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', fixed)
        fixed = re.sub(r'\s*android:lStar="[^"]*"', '', fixed)
        if fixed != text:
            open(xml, 'w', encoding='utf-8').write(fixed)
    for xml in glob.glob(os.path.join(dest, 'res/color*/*.xml')):
        text = open(xml, encoding='utf-8').read()
        fixed = re.sub(r'\s*android:lStar="[^"]*"', '', text)
        if fixed != text:
            open(xml, 'w', encoding='utf-8').write(fixed)

app_manifest = open(os.path.join(base, 'src/main/AndroidManifest.xml'), encoding='utf-8').read()
merged = os.path.join(t, 'merged/AndroidManifest.xml')
os.makedirs(os.path.dirname(merged), exist_ok=True)
open(merged, 'w', encoding='utf-8').write(
    app_manifest.replace('</application>', '\n'.join(activities) + '\n    </application>'))

gen = os.path.join(t, 'generated-sources/r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(t, 'merged/resources.ap_')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '-M', merged, '-I', '/usr/share/android-framework-res/framework-res.apk',
       '-J', gen, '-F', apk, '-S', os.path.join(base, 'src/main/res')]
for d in res_dirs:
    cmd += ['-S', d]
cmd += ['--extra-packages', ':'.join(sorted(set(packages)))]
subprocess.run(cmd, check=True)

# 3. Configuración de Robolectric
cfg = os.path.join(t, 'test-classes/com/android/tools/test_config.properties')
os.makedirs(os.path.dirname(cfg), exist_ok=True)
open(cfg, 'w').write(f'android_merged_manifest={merged}\nandroid_resource_apk={apk}\n'
                     'android_custom_package=com.obberex.mathapp\n')
