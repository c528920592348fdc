// Run by gmavenplus in generate-sources: Maven knows nothing of AARs or Android resources, so this
// puts each AAR's classes.jar on the class path, links the app's and the libraries' resources with
// Debian's aapt, and tells Robolectric where the result is.
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.language = 'java'
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory && (it.name in ['classes.jar', 'R.txt', 'AndroidManifest.xml'] ||
                it.name.startsWith('res/') || it.name.startsWith('libs/')) }.each { e ->
            def out = new File(dest, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { o -> o << z.getInputStream(e) }
        }
    }
}

def resDirs = []
def packages = new LinkedHashSet()
def extra = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) unzip(a.file, dir)
    def manifest = new File(dir, 'AndroidManifest.xml')
    def pkg = (manifest.text =~ /package="([^"]+)"/)
    if (pkg.find()) packages << pkg.group(1)
    def res = new File(dir, 'res')
    if (res.exists()) {
        // aapt1 links against framework-res of API 29: android:lStar is unknown there, and it
        // rejects the short <id name=".."/> form.
        def fixed = new File(target, "aar-res/${dir.name}")
        if (!fixed.exists()) {
            res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
                def out = new File(fixed, res.toPath().relativize(f.toPath()).toString())
                out.parentFile.mkdirs()
                if (f.name.endsWith('.xml')) {
                    out.text = f.text
                        .replaceAll(/<item name="android:lStar">[^<]*<\/item>/, '')
                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                        .replaceAll(/\s*android:lStar="[^"]*"/, '')
                        .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                } else {
                    out.bytes = f.bytes
                }
            }
        }
        resDirs << fixed
    }
    def classes = new File(dir, 'classes.jar')
    if (classes.exists()) {
        a.file = classes
        a.artifactHandler = handler
    }
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jar ->
        def lib = new DefaultArtifact(a.groupId, "${a.artifactId}-${jar.name - '.jar'}", a.version, a.scope, 'jar', null, jarHandler)
        lib.file = jar
        lib.resolved = true
        extra << lib
    }
}
if (extra) project.artifacts = new LinkedHashSet(project.artifacts + extra)

def genDir = new File(target, 'generated-sources/aapt-r')
def assets = new File(target, 'assets')
def apk = new File(target, 'resources.ap_')
genDir.mkdirs()
assets.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch', '--no-version-vectors',
           '-M', "$base/src/main/AndroidManifest.xml", '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-A', assets.path, '-F', apk.path, '-J', genDir.path, '-S', "$base/src/main/res"]
resDirs.each { cmd += ['-S', it.path] }
packages.remove('com.mivero.app')
if (packages) cmd += ['--extra-packages', packages.join(':')]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(new StringBuilder(), err)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n$err")
// The app's own R.java stays in the sources with its fixed ids.
new File(genDir, 'com/mivero/app/R.java').delete()
project.addCompileSourceRoot(genDir.path)
project.addTestCompileSourceRoot("$base/stubs/backend")

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=${assets.path}
android_resource_apk=${apk.path}
android_custom_package=com.mivero.app
"""
