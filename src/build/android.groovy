// Android build steps that plain Maven lacks, run by gmavenplus at generate-sources:
// unpacks every AAR onto the class paths, compiles src/main/res with the libraries' res through Debian's aapt
// into com.quaratec.R and a resource apk for Robolectric, writes one R class per library package and BuildConfig.
import java.util.zip.ZipFile

def props = new Properties()
props.putAll(project.properties)
props.putAll(session.userProperties)
def base = project.basedir
def target = new File(project.build.directory)
def aapt = '/usr/bin/aapt'
def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def res = new File(base, 'src/main/res')
def assets = new File(base, 'src/main/assets')
def gen = new File(target, 'generated-sources/android')
def work = new File(target, 'android')
[aapt, frameworkRes].each {
	if (!new File(it).exists()) throw new IllegalStateException("missing $it: apt-get install -y aapt android-framework-res")
}
work.mkdirs()
gen.mkdirs()

def unzip = { File zip, File dest, Closure accept ->
	new ZipFile(zip).withCloseable { z ->
		z.entries().each { e ->
			if (e.directory || !accept(e.name)) return
			def out = new File(dest, e.name)
			out.parentFile.mkdirs()
			out.withOutputStream { o -> o << z.getInputStream(e) }
		}
	}
}
def classEntry = { String n -> !n.startsWith('META-INF/') || !(n ==~ /META-INF\/(MANIFEST\.MF|.*\.(SF|RSA|DSA))/) }

// 1. AARs: unpack, classes onto the class paths
def libs = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
	def dir = new File(work, "aar/${a.groupId}/${a.artifactId}-${a.version}")
	def stamp = new File(dir, '.unpacked')
	def classesDir = new File(a.scope == 'test' ? project.build.testOutputDirectory : project.build.outputDirectory)
	if (!stamp.exists()) {
		unzip(a.file, dir) { true }
		def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
		jars.findAll { it.exists() }.each { unzip(it, classesDir, classEntry) }
		stamp.text = a.toString()
	}
	if (a.scope != 'test') libs << dir
}

// 2. aapt: the app's res first, then each library's res as overlays
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path, '-I', frameworkRes,
	'-J', gen.path, '-F', new File(work, 'resources.ap_').path, '--output-text-symbols', work.path]
if (res.isDirectory()) cmd += ['-S', res.path]
libs.each { d -> if (new File(d, 'res').isDirectory()) cmd += ['-S', new File(d, 'res').path] }
if (assets.isDirectory()) cmd += ['-A', assets.path]
def noRtxt = libs.findAll { !new File(it, 'R.txt').exists() && new File(it, 'AndroidManifest.xml').exists() }
def pkgOf = { File d -> (new File(d, 'AndroidManifest.xml').text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : '' } }
if (noRtxt) cmd += ['--extra-packages', noRtxt.collect { pkgOf(it) }.join(':')]
new File(work, 'aapt-command.txt').text = cmd.join(' ') + '\n'
def proc = cmd.execute()
def outText = new StringBuilder()
proc.consumeProcessOutput(outText, outText)
def rc = proc.waitFor()
new File(work, 'aapt.log').text = outText.toString()
if (rc != 0) {
	log.error(outText.toString())
	throw new IllegalStateException("aapt failed ($rc), see ${work}/aapt.log")
}

// 3. one R class per library package, from its R.txt with the app's values, fields not final
def values = [:]
new File(work, 'R.txt').eachLine { l ->
	def p = l.split(' ', 4)
	if (p.length == 4) values["${p[1]} ${p[2]}"] = [p[0], p[3]]
}
def appPkg = 'com.quaratec'
libs.findAll { new File(it, 'R.txt').exists() && new File(it, 'R.txt').length() > 0 }.groupBy { pkgOf(it) }.each { pkg, dirs ->
	if (pkg == appPkg) return
	def byType = new TreeMap()
	dirs.each { d ->
		new File(d, 'R.txt').eachLine { l ->
			def p = l.split(' ', 4)
			if (p.length < 4) return
			def v = values["${p[1]} ${p[2]}"]
			if (v == null) return
			byType.computeIfAbsent(p[1]) { new TreeMap() }[p[2]] = v
		}
	}
	def sb = new StringBuilder("package ${pkg};\n\npublic final class R {\n")
	byType.each { type, fields ->
		sb << "\tpublic static final class ${type} {\n"
		fields.each { name, v -> sb << "\t\tpublic static ${v[0]} ${name} = ${v[1]};\n" }
		sb << "\t}\n"
	}
	sb << "}\n"
	def f = new File(gen, pkg.replace('.', '/') + '/R.java')
	f.parentFile.mkdirs()
	f.text = sb.toString()
}

// 4. BuildConfig: a boolean per buildConfig.* property
def fields = props.stringPropertyNames().findAll { it.startsWith('buildConfig.') }.sort().collect { k ->
	"public static final boolean ${k.substring('buildConfig.'.length())} = ${props.getProperty(k)};"
}
def bc = new File(gen, appPkg.replace('.', '/') + '/BuildConfig.java')
bc.parentFile.mkdirs()
bc.text = "package ${appPkg};\n\npublic final class BuildConfig {\n" + fields.collect { "\t$it\n" }.join() + "}\n"

project.addCompileSourceRoot(gen.path)
