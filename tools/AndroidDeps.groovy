// Android libraries for a plain Maven build (run by gmavenplus at generate-sources; see pom.xml).
// 1. Resolves the coordinates in the properties `android.compile` and `android.test` (and any AAR
//    that Maven itself resolved, e.g. Robolectric's androidx.test:monitor) through Maven's
//    resolver: Gradle .module metadata first (following `available-at` to the -android or -jvm
//    variant), the POM as fallback; the highest version asked for (or constrained) wins.
// 2. Unpacks AARs under target/aar and hands classes.jar + libs/*.jar back to Maven as resolved
//    artifacts, next to the plain jar dependencies Maven resolved itself.
// 3. Compiles every AAR's res/ and src/main/res with aapt2 (Debian's), links them and
//    src/main/assets against the framework resources of android-all 14, keeps the ids of the
//    committed dev/iris/app/R.java (--stable-ids) and generates R classes for the library
//    packages only.
// 4. Writes com/android/tools/test_config.properties (Robolectric) and target/classpath.txt.
import groovy.json.JsonSlurper
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.manager.ArtifactHandlerManager
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.ArtifactResolutionException

def repoSystem = session.container.lookup(RepositorySystem)
def jarHandler = session.container.lookup(ArtifactHandlerManager).getArtifactHandler('jar')
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def basedir = project.basedir
def target = new File(project.build.directory)

def fetch = { String g, String a, String ext, String v, String cls = '' ->
    try {
        repoSystem.resolveArtifact(repoSession,
            new ArtifactRequest(new DefaultArtifact(g, a, cls, ext, v), repos, null)).artifact.file
    } catch (ArtifactResolutionException ignored) { null }
}
// "[1.2.0]" -> "1.2.0", "[1.0,2.0)" -> "1.0"
def cleanVersion = { String v -> v?.replaceAll(/[\[\]()\s]/, '')?.split(',')?.find { it } }
def newer = { String v, String cur -> cur == null || new ComparableVersion(v) > new ComparableVersion(cur) }

// ---- metadata of one module version: [deps, constraints, file: [ext, classifier] or null, missing]
def cache = [:]
def rank = { Map variant ->
    def at = variant.attributes ?: [:]
    if ((at['org.gradle.category'] ?: 'library') != 'library') return 0
    int usage = ['java-runtime': 2, 'java-api': 1][at['org.gradle.usage']] ?: 0
    def platform = at['org.jetbrains.kotlin.platform.type']
    int p = platform == null ? 10 : ([androidJvm: 30, jvm: 20][platform] ?: 0)
    usage && p ? p + usage : 0
}
def describe = { String g, String a, String v ->
    String key = "$g:$a:$v"
    if (cache.containsKey(key)) return cache[key]
    def d = [deps: [], constraints: [], file: null, missing: false]
    File module = fetch(g, a, 'module', v)
    if (module) {
        def variant = new JsonSlurper().parse(module).variants.findAll { rank(it) }.max { rank(it) }
        if (variant?.'available-at') {
            def to = variant.'available-at'
            d.deps << [to.group, to.module, to.version]
        } else if (variant) {
            def coords = { dep -> [dep.group, dep.module, cleanVersion(dep.version?.strictly ?: dep.version?.requires ?: dep.version?.prefers)] }
            variant.dependencies?.each { dep ->
                if (!(dep.attributes?.'org.gradle.category' in ['platform', 'enforced-platform'])) d.deps << coords(dep)
            }
            variant.dependencyConstraints?.each { d.constraints << coords(it) }
            String name = variant.files?.collect { it.url.tokenize('/')[-1] }?.find { it.endsWith('.aar') || it.endsWith('.jar') }
            if (name) {
                String ext = name.tokenize('.')[-1]
                String rest = name - "$a-$v" - ".$ext"
                d.file = [ext, rest.startsWith('-') ? rest.substring(1) : '']
            }
        }
    } else {
        File pom = fetch(g, a, 'pom', v)
        if (!pom) {
            d.missing = true
        } else {
            def m = pom.text =~ /<packaging>\s*(\w+)\s*<\/packaging>/
            String packaging = m.find() ? m.group(1) : 'jar'
            if (packaging != 'pom') d.file = [packaging == 'aar' ? 'aar' : 'jar', '']
            repoSystem.readArtifactDescriptor(repoSession,
                    new ArtifactDescriptorRequest(new DefaultArtifact(g, a, 'pom', v), repos, null)).dependencies.each { dep ->
                if (!dep.optional && dep.scope in ['compile', 'runtime', ''])
                    d.deps << [dep.artifact.groupId, dep.artifact.artifactId, cleanVersion(dep.artifact.version)]
            }
        }
    }
    cache[key] = d
}

// ---- the graph: roots from the pom, plus AARs Maven resolved but cannot use
def mavenArtifacts = project.artifacts  // gmavenplus execute resolves the test scope
def plain = mavenArtifacts.findAll { it.type != 'aar' }
Set<String> mavenGa = plain.collect { "$it.groupId:$it.artifactId".toString() } as Set
def roots = [compile: [], test: []]
['compile', 'test'].each { scope ->
    (project.properties["android.$scope"] ?: '').split(/\s+/).findAll { it }.each { roots[scope] << (it.split(':') as List) }
}
mavenArtifacts.findAll { it.type == 'aar' }.each {
    roots[it.scope in ['compile', 'runtime', 'provided'] ? 'compile' : 'test'] << [it.groupId, it.artifactId, it.version]
}

Map<String, String> best = [:]
Map<String, String> constrained = [:]
boolean changed = false
def request = { String ga, String v -> if (v && newer(v, best[ga])) { best[ga] = v; changed = true } }
def skip = { String ga -> ga in mavenGa || ga.startsWith('org.jetbrains.kotlin:kotlin-stdlib') }
def walk = { List rootList, Set<String> seen ->
    def queue = new ArrayDeque<String>(rootList.collect { "${it[0]}:${it[1]}".toString() })
    while (queue) {
        String ga = queue.poll()
        if (skip(ga) || !seen.add(ga)) continue
        def (g, a) = ga.split(':')
        def d = describe(g, a, best[ga])
        d.deps.each { dg, da, dv -> String dga = "$dg:$da"; if (!skip(dga)) { request(dga, dv); queue << dga } }
        d.constraints.each { cg, ca, cv -> String cga = "$cg:$ca"; if (cv && newer(cv, constrained[cga])) constrained[cga] = cv }
    }
}
Set<String> compileSet, allSet
roots.values().each { list -> list.each { g, a, v -> request("$g:$a".toString(), v) } }
while (true) {
    changed = false
    compileSet = new LinkedHashSet<String>()
    walk(roots.compile, compileSet)
    allSet = new LinkedHashSet<String>(compileSet)
    walk(roots.test, allSet)
    constrained.each { ga, v -> if (ga in allSet) request(ga, v) }
    if (!changed) break
}
def missing = allSet.findAll { ga -> def (g, a) = ga.split(':'); describe(g, a, best[ga]).missing }
if (missing) throw new IllegalStateException('Android libraries not served: ' + missing.collect { "$it:${best[it]}" })

// ---- files: jars as they are, AARs unpacked under target/aar
def added = []
def aars = []  // [dir, package]
allSet.each { ga ->
    def (g, a) = ga.split(':')
    String v = best[ga]
    def d = describe(g, a, v)
    if (!d.file) return
    def (ext, cls) = d.file
    File file = fetch(g, a, ext, v, cls)
    if (!file) throw new IllegalStateException("cannot fetch $ga:$v ($ext $cls)")
    List<File> jars = [file]
    if (ext == 'aar') {
        File dir = new File(target, "aar/$g/$a-$v")
        if (!new File(dir, '.done').exists()) {
            dir.deleteDir()
            new ZipFile(file).withCloseable { zip ->
                zip.entries().findAll { !it.directory }.each { e ->
                    File out = new File(dir, e.name)
                    out.parentFile.mkdirs()
                    out.withOutputStream { os -> os << zip.getInputStream(e) }
                }
            }
            new File(dir, '.done').text = ''
        }
        jars = ([new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort() ?: []))
                .findAll { it.exists() }
        def pkg = new File(dir, 'AndroidManifest.xml').text =~ /package\s*=\s*"([^"]+)"/
        aars << [dir, pkg.find() ? pkg.group(1) : null]
    }
    jars.eachWithIndex { File jar, int i ->
        def art = new org.apache.maven.artifact.DefaultArtifact(g, a, v, ga in compileSet ? 'compile' : 'test', 'jar',
                i == 0 ? null : 'lib-' + (jar.name - '.jar'), jarHandler)
        art.file = jar
        added << art
    }
}
// The markdown renderer and highlights ship Java 21 class files (major 65) but use no Java 21 API;
// the JVM here is 17 (Debian 12) and Robolectric defines classes as they are: use copies whose
// class-file version is lowered to 61.
File java17 = new File(target, 'java17')
def major = { byte[] b -> (b[6] & 0xff) << 8 | (b[7] & 0xff) }
def forJava17 = { File jar ->
    String base = [target.path, repoSession.localRepository.basedir.path].find { jar.path.startsWith(it + File.separator) }
    File out = new File(java17, base ? jar.path.substring(base.length() + 1) : jar.name)  // mirrors the path
    File ok = new File(out.path + '.ok')
    if (out.exists()) return out
    if (ok.exists()) return jar
    def isClass = { ZipEntry e -> e.name.endsWith('.class') && !e.name.startsWith('META-INF/') }
    out.parentFile.mkdirs()
    new ZipFile(jar).withCloseable { zip ->
        if (!zip.entries().any { isClass(it) && major(zip.getInputStream(it).withCloseable { it.readNBytes(8) }) > 61 }) {
            ok.text = ''
            return
        }
        new ZipOutputStream(new FileOutputStream(out)).withCloseable { zos ->
            zip.entries().findAll { !it.directory }.each { e ->
                byte[] bytes = zip.getInputStream(e).bytes
                if (isClass(e) && major(bytes) > 61) { bytes[6] = 0; bytes[7] = 61 }
                zos.putNextEntry(new ZipEntry(e.name)); zos.write(bytes); zos.closeEntry()
            }
        }
    }
    out.exists() ? out : jar
}
(plain + added).findAll { it.scope != 'provided' && it.file?.name?.endsWith('.jar') }.each { it.file = forJava17(it.file) }
project.setResolvedArtifacts(new LinkedHashSet(plain + added))
log.info("Android libraries: ${allSet.size()} modules, ${aars.size()} AARs, ${added.size()} jars added to the class path")

// ---- resources: aapt2 compile + link
File aapt = new File(target, 'aapt')
aapt.mkdirs()
def run = { List cmd ->
    def out = new StringBuilder()
    def p = cmd.collect { it.toString() }.execute()
    p.waitForProcessOutput(out, out)
    if (p.exitValue() != 0) throw new IllegalStateException("failed (${p.exitValue()}): ${cmd.join(' ')}\n$out")
}
File framework = new File(aapt, 'android-14-framework.apk')
if (!framework.exists()) {  // Debian's aapt2 cannot read API 35's resources.arsc; API 34's works
    File allJar = fetch('org.robolectric', 'android-all', 'jar', '14-robolectric-10818077')
    new ZipFile(allJar).withCloseable { zip ->
        new ZipOutputStream(new FileOutputStream(framework)).withCloseable { zos ->
            ['AndroidManifest.xml', 'resources.arsc'].each { name ->
                zos.putNextEntry(new ZipEntry(name)); zos << zip.getInputStream(zip.getEntry(name)); zos.closeEntry()
            }
        }
    }
}
List<File> compiled = []
aars.each { File dir, pkg ->
    File res = new File(dir, 'res')
    if (!res.directory || !res.list()) return
    File flat = new File(aapt, "compiled/${dir.parentFile.name}_${dir.name}.zip")
    if (!flat.exists()) { flat.parentFile.mkdirs(); run(['aapt2', 'compile', '--dir', res, '-o', flat]) }
    compiled << flat
}
File manifest = new File(basedir, 'src/main/AndroidManifest.xml')
def appPkgMatch = manifest.text =~ /package\s*=\s*"([^"]+)"/
String appPkg = appPkgMatch.find() ? appPkgMatch.group(1) : 'dev.iris.app'
File appRes = new File(basedir, 'src/main/res')
if (appRes.directory) {
    File flat = new File(aapt, 'app.zip')
    flat.delete()
    run(['aapt2', 'compile', '--dir', appRes, '-o', flat])
    compiled << flat  // last: the app's resources override the libraries'
}
// ids of the committed R.java stay: dev.iris.app:drawable/ic_launcher_background = 0x7f0800cb
File stableIds = new File(aapt, 'stable-ids.txt')
File committedR = new File(basedir, "src/main/java/${appPkg.replace('.', '/')}/R.java")
String type = null
def ids = []
(committedR.exists() ? committedR.readLines() : []).each { line ->
    def c = line =~ /class\s+(\w+)\s*\{/
    if (c.find() && c.group(1) != 'R') type = c.group(1)
    def f = line =~ /int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)/
    if (f.find() && type) ids << "$appPkg:$type/${f.group(1)} = ${f.group(2)}"
}
stableIds.text = ids.join('\n') + '\n'
File rDir = new File(target, 'generated-sources/r')
rDir.deleteDir()
rDir.mkdirs()
File apk = new File(aapt, 'resources.apk')
File assets = new File(basedir, 'src/main/assets')
def packages = aars.collect { it[1] }.findAll { it && it != appPkg }.unique().sort()
run(['aapt2', 'link', '-o', apk, '-I', framework, '--manifest', manifest, '--java', rDir,
     '--non-final-ids', '--auto-add-overlay', '--stable-ids', stableIds, '--extra-packages', packages.join(':')]
     + compiled.collectMany { ['-R', it] } + (assets.directory ? ['-A', assets] : []))
if (committedR.exists()) new File(rDir, "${appPkg.replace('.', '/')}/R.java").delete()  // the committed R is the app's
project.addCompileSourceRoot(rDir.path)

// ---- Robolectric reads the linked apk. target/classpath.txt: the test run's class path (as
// surefire's) for `java -cp "$(cat target/classpath.txt)"`.
File config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=$appPkg
"""
new File(target, 'classpath.txt').text = ([project.build.testOutputDirectory, project.build.outputDirectory]
        + project.artifacts.collect { it.file.path }).join(File.pathSeparator) + '\n'
