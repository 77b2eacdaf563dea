// Build step at `initialize`: puts the androidx libraries named in the pom's androidx.* properties on
// the class path and compiles the resources with Debian's aapt. Maven cannot resolve these libraries
// itself: their POMs name AARs without a type and pin clashing exact versions.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile

def system = session.container.lookup(RepositorySystem)
def repos = project.remoteProjectRepositories
def raw = new DefaultRepositorySystemSession(session.repositorySession).setDependencyGraphTransformer(null)
def artifact = { String coords -> new org.eclipse.aether.artifact.DefaultArtifact(coords) }
def file = { String coords -> system.resolveArtifact(raw, new ArtifactRequest(artifact(coords), repos, null)).artifact.file }
def nodes = { root ->
    def seen = Collections.newSetFromMap(new IdentityHashMap()), todo = [root]
    while (todo) { def n = todo.pop(); if (seen.add(n)) todo.addAll(n.children) }
    seen.findAll { it.artifact }
}

// group:artifact -> version: the pom's managed ones (the Compose BOM), raised to the highest version that
// any node or any androidx POM's dependencyManagement asks for, until they settle.
def pins = project.dependencyManagement.dependencies.collectEntries { [it.groupId + ':' + it.artifactId, it.version] }
// Maven resolves the AARs that Robolectric names but cannot put them on a class path: they join the roots.
def (aars, mavenJars) = project.artifacts.split { it.type == 'aar' }
def roots = aars.collect { new Dependency(artifact("$it.groupId:$it.artifactId:pom:$it.version"), it.scope) } +
    ['test', 'compile'].collectMany { scope ->
        project.properties["androidx.$scope"].trim().split(/\s+/).collect { coords ->
            def (g, a, v) = coords.split(':') as List
            new Dependency(artifact("$g:$a:pom:${v ?: pins[g + ':' + a]}"), scope)
        }
    }
boolean changed = true
def bump = { String ga, String v ->
    if (v && !(v ==~ /[\[(].*/) && (!pins[ga] || new ComparableVersion(v) > new ComparableVersion(pins[ga]))) {
        pins[ga] = v; changed = true
    }
}
def read = [:], graph = null
while (changed) {
    changed = false
    def managed = pins.collectMany { ga, v -> ['jar', 'aar'].collect { new Dependency(artifact("$ga:$it:$v"), 'compile') } }
    graph = system.collectDependencies(raw, new CollectRequest(roots, managed, repos)).root
    nodes(graph).collect { it.artifact }.unique { it.toString() }.each { a ->
        bump("$a.groupId:$a.artifactId", a.version)
        if (!a.groupId.startsWith('androidx')) return
        read.computeIfAbsent(a.toString()) { system.readArtifactDescriptor(raw, new ArtifactDescriptorRequest(a, repos, null)) }
            .managedDependencies*.artifact.findAll { it.groupId == a.groupId }
            .each { m -> ['', '-android', '-jvm'].each { bump("$m.groupId:$m.artifactId$it", m.version) } }
    }
}

// Each library once, at its pinned version; compile scope wins over test.
def scopes = [:]
graph.children.each { root ->
    nodes(root).each { String ga = "$it.artifact.groupId:$it.artifact.artifactId"; if (scopes[ga] != 'compile') scopes[ga] = root.dependency.scope }
}
def have = mavenJars.collect { it.groupId + ':' + it.artifactId } as Set
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def target = project.build.directory, added = [], resDirs = [], packages = []
scopes.each { ga, scope ->
    def (g, a) = ga.split(':')
    def v = pins[ga]
    // A multiplatform root module holds only metadata beside its -android or -jvm module.
    if (ga in have || a == 'kotlin-stdlib-common' || scopes[ga + '-android'] || scopes[ga + '-jvm']) return
    def packaging = (file("$ga:pom:$v").text =~ /<packaging>(\w+)<\/packaging>/).with { it.find() ? it.group(1) : 'jar' }
    if (packaging == 'pom') return
    def jars = [file("$ga:${packaging == 'aar' ? 'aar' : 'jar'}:$v")]
    if (packaging == 'aar') {
        def dir = new File(target, "aar/$g.$a")
        new ZipFile(jars[0]).withCloseable { zip ->
            zip.entries().findAll { !it.directory && it.name ==~ /classes\.jar|AndroidManifest\.xml|(res|libs)\/.+/ }.each {
                def out = new File(dir, it.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(it).bytes
            }
        }
        jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles() ?: []).toList()
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
        def res = new File(dir, 'res')
        if (res.exists()) {
            resDirs << res.path
            // aapt 1 knows neither the short <id/> form nor android:lStar (API 31).
            res.eachFileRecurse { f ->
                if (f.parentFile.name.startsWith('values')) f.text = f.text
                    .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
                    .replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            }
        }
    }
    jars.findAll { it.exists() }.eachWithIndex { f, i ->
        def art = new DefaultArtifact(g, a, v, scope, 'jar', i ? f.name - '.jar' : null, handler)
        art.file = f
        added << art
    }
}
project.setResolvedArtifacts(new LinkedHashSet(mavenJars + added))

// Resources: the app's own R.java stays as written; aapt writes the libraries' R classes.
def base = project.basedir, gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def manifest = "$base/src/main/AndroidManifest.xml", apk = "$target/app.ap_"
def aapt = (['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', manifest,
             '-I', '/usr/share/android-framework-res/framework-res.apk', '-S', "$base/src/main/res"] +
        resDirs.collectMany { ['-S', it] } + ['--extra-packages', packages.join(':'), '-J', gen.path, '-F', apk]).execute()
aapt.waitForProcessOutput(System.out, System.err)
if (aapt.exitValue()) throw new IllegalStateException('aapt failed')
new File(gen, 'com/talrivan/assistant/R.java').delete()
project.addCompileSourceRoot(gen.path)
project.addTestCompileSourceRoot("$base/stubs")
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=$manifest\nandroid_resource_apk=$apk\nandroid_custom_package=com.talrivan.assistant\n"
