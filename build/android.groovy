// The Android part of the Maven build, run by gmavenplus in generate-sources:
// 1. unzips each AAR and puts its classes.jar and libs/*.jar on the class paths;
// 2. rewrites the aapt2-only syntax of the AARs' resources for Debian's aapt (v1);
// 3. builds a small APK of the public framework resources that API 29's framework-res lacks;
// 4. merges the AARs' manifest entries into the app's manifest;
// 5. links the resources with aapt (R for the app, a resources APK) and writes each library's R
//    from its R.txt;
// 6. writes com/android/tools/test_config.properties for Robolectric.
import java.util.zip.ZipFile
import groovy.xml.XmlParser
import groovy.xml.XmlNodePrinter
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def build = new File(project.build.directory)
def base = project.basedir
def pkg = project.properties['android.package']
def frameworkRes = project.properties['android.framework.res']
def aarRoot = new File(build, 'aar')

def run = { List cmd ->
    def p = cmd.collect { it.toString() }.execute()
    def out = new StringBuffer(), err = new StringBuffer()
    p.waitForProcessOutput(out, err)
    if (p.exitValue() != 0) throw new RuntimeException("${cmd[0]} failed:\n$err\n$out")
    out.toString()
}
def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dir, e.name)
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

// 1. AARs
def libs = []
def artifacts = new LinkedHashSet(project.artifacts)
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}_${a.artifactId}")
    def stamp = new File(dir, '.version')
    if (!stamp.exists() || stamp.text != a.version) {
        dir.deleteDir()
        unzip(a.file, dir)
        stamp.text = a.version
    }
    def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
    jars.findAll { it.exists() }.eachWithIndex { jar, i ->
        def handler = new DefaultArtifactHandler('jar')
        handler.addedToClasspath = true
        def c = new DefaultArtifact(a.groupId, "${a.artifactId}-classes$i", a.version, a.scope, 'jar', null, handler)
        c.file = jar
        artifacts << c
    }
    def manifest = new File(dir, 'AndroidManifest.xml')
    libs << [dir: dir, scope: a.scope, manifest: manifest,
             pkg: new XmlParser(false, false).parse(manifest).@package]
}
project.resolvedArtifacts = artifacts
def appLibs = libs.findAll { it.scope in ['compile', 'runtime'] }

// 2. aapt2-only syntax in the AARs' resources, rewritten once after unzipping
appLibs.each { lib ->
    def res = new File(lib.dir, 'res')
    def done = new File(lib.dir, '.rewritten')
    if (!res.exists() || done.exists()) return
    def macros = [:]
    res.eachFileRecurse { f ->
        if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values'))
            (f.text =~ /<macro name="([^"]+)">([^<]*)<\/macro>/).each { macros[it[1]] = it[2] }
    }
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def t = f.text, o = t
        if (f.parentFile.name.startsWith('values')) {
            t = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/<id name="([^"]+)">\s*<\/id>/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
            t = t.replaceAll(/<attr format="[^"]*"\s+(name="android:[^"]+")/, '<attr $1')
            t = t.replaceAll(/<dimen name="([^"]+)">([-0-9.]+%)<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
            t = t.replaceAll(/\s*<macro name="[^"]+">[^<]*<\/macro>/, '')
        } else {
            t = t.replaceAll(/"@id\//, '"@+id/')
        }
        macros.each { k, v -> t = t.replace("@macro/$k<", "$v<").replace("\"@macro/$k\"", "\"$v\"") }
        if (t != o) f.text = t
    }
    done.text = ''
}

// 3. Public framework resources newer than framework-res (API 29), at their real ids, from android-all
def extraApk = new File(build, 'framework-extra/framework-extra.apk')
if (!extraApk.exists()) {
    def known = [] as Set, codes = [:]
    run(['aapt', 'd', 'resources', frameworkRes]).eachLine { l ->
        def m = l =~ /spec resource 0x01([0-9a-f]{2})[0-9a-f]+ android:(\w+)\/([\w.]+)/
        if (m) { known << "${m[0][2]}/${m[0][3]}"; codes[m[0][2]] = Integer.parseInt(m[0][1], 16) }
    }
    def androidAll = project.artifacts.find { it.artifactId == 'android-all' }.file
    def loader = new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null)
    def publics = new StringBuilder(), values = new StringBuilder()
    ['attr', 'color', 'dimen', 'string', 'style', 'drawable', 'integer', 'bool', 'id'].each { type ->
        loader.loadClass("android.R\$$type").declaredFields.each { f ->
            def name = f.name
            if (type == 'style') name = name.replace('_', '.')
            if ("$type/$name" in known || (f.getInt(null) >> 16 & 0xff) != codes[type]) return
            publics << "  <public type=\"$type\" name=\"$name\" id=\"0x${Integer.toHexString(f.getInt(null))}\"/>\n"
            switch (type) {
                case 'attr': values << "  <attr name=\"$name\" format=\"reference|color|boolean|dimension|float|integer|string|fraction\"/>\n"; break
                case 'color': values << "  <color name=\"$name\">#ff808080</color>\n"; break
                case 'dimen': values << "  <dimen name=\"$name\">0dp</dimen>\n"; break
                case 'string': values << "  <string name=\"$name\"></string>\n"; break
                case 'style': values << "  <style name=\"$name\"/>\n"; break
                case 'drawable': values << "  <drawable name=\"$name\">#00000000</drawable>\n"; break
                case 'integer': values << "  <integer name=\"$name\">0</integer>\n"; break
                case 'bool': values << "  <bool name=\"$name\">false</bool>\n"; break
                case 'id': values << "  <item type=\"id\" name=\"$name\"/>\n"; break
            }
        }
    }
    def dir = extraApk.parentFile
    new File(dir, 'res/values').mkdirs()
    new File(dir, 'res/values/public.xml').text = "<resources>\n$publics</resources>\n"
    new File(dir, 'res/values/values.xml').text = "<resources>\n$values</resources>\n"
    new File(dir, 'AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n'
    run(['aapt', 'package', '-f', '-x', '-M', new File(dir, 'AndroidManifest.xml'), '-S', new File(dir, 'res'), '-F', extraApk])
}

// 4. Manifest: the app's, with each library's permissions and application entries
def ns = 'http://schemas.android.com/apk/res/android'
def parse = { File f -> new XmlParser(false, false).parseText(f.text.replace('${applicationId}', pkg)) }
def manifest = parse(new File(base, 'src/main/AndroidManifest.xml'))
def application = manifest.application[0]
def names = { node -> node.children().collectEntries { [("${it.name()} ${it.attribute('android:name')}".toString()): it] } }
appLibs.each { lib ->
    def m = parse(lib.manifest)
    def have = names(manifest)
    m.children().findAll { it.name() == 'uses-permission' }.each { p ->
        if (!have["${p.name()} ${p.attribute('android:name')}".toString()]) manifest.append(p)
    }
    m.application[0]?.children()?.each { e ->
        if (e.attribute('tools:node') == 'remove') return
        def same = names(application)["${e.name()} ${e.attribute('android:name')}".toString()]
        if (same) e.children().each { c -> if (!names(same)["${c.name()} ${c.attribute('android:name')}".toString()]) same.append(c) }
        else application.append(e)
    }
}
def strip
strip = { node ->
    node.attributes().keySet().findAll { it.toString().startsWith('tools:') }.each { node.attributes().remove(it) }
    node.children().each { if (it instanceof groovy.util.Node) strip(it) }
}
strip(manifest)
manifest.attributes().remove('xmlns:tools')
def mergedManifest = new File(build, 'AndroidManifest.xml')
mergedManifest.withPrintWriter { w -> new XmlNodePrinter(w).print(manifest) }

// 5. aapt: R for the app and the resources APK, then each library's R from its R.txt
def rDir = new File(build, 'generated-sources/r')
def symbols = new File(build, 'r-symbols')
rDir.deleteDir(); rDir.mkdirs(); symbols.mkdirs()
def resourcesApk = new File(build, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', mergedManifest, '-I', frameworkRes, '-I', extraApk,
           '-J', rDir, '--output-text-symbols', symbols, '-F', resourcesApk]
if (new File(base, 'src/main/res').exists()) cmd += ['-S', new File(base, 'src/main/res')]
appLibs.each { lib -> if (new File(lib.dir, 'res').exists()) cmd += ['-S', new File(lib.dir, 'res')] }
if (new File(base, 'src/main/assets').exists()) cmd += ['-A', new File(base, 'src/main/assets')]
run(cmd)
def table = [:]
new File(symbols, 'R.txt').eachLine { l ->
    def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m) table["${m[0][2]}/${m[0][3]}".toString()] = [m[0][1], m[0][4]]
}
// androidx.cardview.R is checked in with its own fixed ids and stays as it is
appLibs.findAll { it.pkg != pkg && it.pkg != 'androidx.cardview' && new File(it.dir, 'R.txt').exists() }
        .groupBy { it.pkg }.each { libPkg, group ->
    def types = new TreeMap()
    group.each { lib ->
        new File(lib.dir, 'R.txt').eachLine { l ->
            def m = l =~ /^\S+ (\w+) (\w+) /
            if (!m) return
            def key = "${m[0][1]}/${m[0][2]}".toString()
            if (table[key]) (types[m[0][1]] = types[m[0][1]] ?: new TreeMap())[m[0][2]] = table[key]
        }
    }
    def out = new StringBuilder("package $libPkg;\n\npublic final class R {\n")
    types.each { type, fields ->
        out << "  public static final class $type {\n"
        fields.each { name, v ->
            out << "    public static ${v[0] == 'int' ? 'final ' : ''}${v[0]} $name = ${v[0] == 'int' ? v[1] : v[1]};\n"
        }
        out << "  }\n"
    }
    out << "}\n"
    def f = new File(rDir, libPkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.text = out.toString()
}

// 6. Robolectric's test config
def config = new File(build, 'android-test-config/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${mergedManifest.absolutePath}\n" +
        "android_resource_apk=${resourcesApk.absolutePath}\n" +
        "android_custom_package=$pkg\n"
