/*
 * Spock tests that drive the Crashlytics plug-in in-process against the Android stubs. project()
 * builds a ProjectBuilder project in the feature's temp folder, sets prefixed extra properties,
 * applies the plugins and the DSL, then fires afterEvaluate by hand so that variants and
 * Crashlytics tasks exist. run() executes a task after its dependencies, recursively. Uploads are
 * checked under the crashlytics.upload.dir folder set in setup, keyed by the app id that
 * googleServices writes.
 */
package com.google.firebase.crashlytics.buildtools.gradle

import com.google.firebase.crashlytics.buildtools.Buildtools
import java.util.zip.GZIPInputStream
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.logging.LogLevel
import org.gradle.internal.logging.events.OutputEventListener
import org.gradle.testfixtures.ProjectBuilder
import org.slf4j.LoggerFactory
import spock.lang.Specification
import spock.lang.TempDir

class CrashlyticsPluginSpec extends Specification {
  /**
   * For example, the key logDebug becomes the extra property
   * com.google.firebase.crashlytics.logDebug.
   */
  static final String PREFIX = 'com.google.firebase.crashlytics.'

  /** Applied under the id 'dexguard', which is all the plug-in looks for. */
  static class DexGuard implements Plugin<Project> {
    void apply(Project project) {}
  }

  /**
   * Spock gives each feature, and each where-row, its own folder.
   */
  @TempDir
  File dir

  /**
   * The DSL closure comes last so callers can pass it as a trailing block. otherPlugin is applied
   * first, so it is already present when the Android and Crashlytics plugins are applied.
   */
  Project project(Map properties = [:], String otherPlugin = null, Closure android) {
    Project project = ProjectBuilder.builder().withProjectDir(dir).build()
    properties.each { k, v -> project.extensions.extraProperties.set(PREFIX + k, v) }
    if (otherPlugin) {
      project.apply(plugin: otherPlugin)
    }
    project.apply(plugin: 'com.android.application')
    project.apply(plugin: 'com.google.firebase.crashlytics')
    // The Android stub's variants copy this id when they are created, so it must be set before
    // afterEvaluate fires.
    project.android.defaultConfig.applicationId = 'com.example'
    project.android(android)
    // Without this call ProjectBuilder never runs afterEvaluate actions, so no variants or variant
    // tasks would exist.
    project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
    return project
  }

  void run(Project project, String name) {
    Task task = project.tasks.getByName(name)
    // Depth first with no visited set, so a task shared by two dependents runs twice. Finalizers
    // are never run here, unlike in Example.
    task.taskDependencies.getDependencies(task).each { run(project, it.name) }
    task.actions.each { it.execute(task) }
  }

  File googleServices(Project project, String dirName) {
    // google_app_id 1:2:android:3 is why the tests look for uploads under uploads/1:2:android:3.
    File values = project.file("build/generated/res/google-services/${dirName}/values/values.xml")
    values.parentFile.mkdirs()
    values.text = '<resources><string name="google_app_id">1:2:android:3</string></resources>'
    return values
  }

  File nativeLibs() {
    File lib = new File(dir, 'libs/x86_64/libdemo.so')
    lib.parentFile.mkdirs()
    // Needs gcc on the PATH. The fixed build id comes back from Buildtools.readBuildId as the same
    // hex digits, deadbeef01, which the native test checks.
    def gcc = ['gcc', '-shared', '-fPIC', '-Wl,--build-id=0xdeadbeef01', '-x', 'c', '-', '-o', lib.path].execute()
    gcc.withWriter { it << 'int answer(void) { return 42; }' }
    assert gcc.waitFor() == 0
    // Returning the folder above x86_64 makes library paths come out as x86_64/libdemo.so.
    return lib.parentFile.parentFile
  }

  def setup() {
    // Runs before each iteration, after the temp folder is injected.
    System.setProperty('crashlytics.upload.dir', new File(dir, 'uploads').path)
  }

  /**
   * Only the Crashlytics plug-in is applied, on a project without a fixed folder. Gradle's
   * internal output listener and level are swapped to capture messages, and the cleanup block
   * restores them even when then fails.
   */
  def "logging follows logDebug and suppressWarnings"() {
    given:
    def context = LoggerFactory.getILoggerFactory()
    def listener = context.outputEventListener
    LogLevel level = context.level
    List<String> messages = []
    def p = ProjectBuilder.builder().build()
    // properties here is the where-column of the current row.
    properties.each { k, v -> p.extensions.extraProperties.set(PREFIX + k, v) }
    p.apply(plugin: 'com.google.firebase.crashlytics')
    // DEBUG lets info messages reach the listener. The logger's own threshold and the suppress
    // flag then decide what arrives.
    context.level = LogLevel.DEBUG
    context.outputEventListener = { messages << it.message } as OutputEventListener

    when:
    Buildtools.logI('info')
    Buildtools.logW('warning', null)

    then:
    messages == expected

    cleanup:
    context.outputEventListener = listener
    context.level = level

    where:
    properties                  || expected
    [:]                         || ['info', 'warning']
    // A WARN threshold drops the info message.
    [logDebug: 'WARN']          || ['warning']
    // The flag drops the warning but keeps info.
    [suppressWarnings: 'true']  || ['info']
  }

  /**
   * thrown(Exception) accepts any type, so only the failure itself is checked. The DSL closure is
   * empty.
   */
  def "an unknown logDebug level fails to apply"() {
    when:
    project([logDebug: 'LOUD']) {}

    then:
    thrown(Exception)
  }

  def "applying to a library module fails"() {
    when:
    def p = ProjectBuilder.builder().build()
    // Crashlytics is applied before the library plug-in here, so the failure must follow the
    // library plug-in arriving later.
    p.apply(plugin: 'com.google.firebase.crashlytics')
    p.apply(plugin: 'com.android.library')

    then:
    thrown(Exception)
  }

  /**
   * In these rows an upload task exists when minify is on or DexGuard is applied, unless
   * mappingFileUploadEnabled is false. Without one, the injected id stays
   * Buildtools.DUMMY_MAPPING_ID.
   */
  def "obfuscation decides the upload task and the injected id"() {
    when:
    def p = project([:], otherPlugin) {
      buildTypes { release { minifyEnabled = minify; firebaseCrashlytics { mappingFileUploadEnabled = enabled } } }
    }

    then:
    (p.tasks.findByName('uploadCrashlyticsMappingFileRelease') != null) == uploads
    (p.tasks.getByName('injectCrashlyticsMappingFileIdRelease').mappingFileId.get() != Buildtools.DUMMY_MAPPING_ID) == uploads

    where:
    otherPlugin | minify | enabled || uploads
    // A null enabled value leaves the setting unset.
    null        | false  | null    || false
    null        | true   | null    || true
    'dexguard'  | false  | null    || true
    null        | true   | false   || false
  }

  /**
   * Tracing the rows: V1FullDebug takes v1 over full because api is the first dimension.
   * V2FullDebug takes full because v2 sets no folder. V2LiteDebug falls back to the debug build
   * type, and both Release rows fall back to defaultConfig. Choosing csym in v2 leaves no breakpad
   * binary, while V3 keeps defaultConfig's breakpad binary.
   */
  def "settings merge defaultConfig, the build type, then flavors with the first dimension winning"() {
    when:
    def p = project {
      flavorDimensions 'api', 'mode'
      defaultConfig { firebaseCrashlytics { nativeSymbolUploadEnabled = true; unstrippedNativeLibsDir = 'default'; symbolGenerator { breakpad { binary 'default_syms' } } } }
      buildTypes { debug { firebaseCrashlytics { unstrippedNativeLibsDir = 'debug' } } }
      productFlavors {
        v1 { dimension = 'api'; firebaseCrashlytics { unstrippedNativeLibsDir = 'v1'; symbolGenerator { breakpad { binary 'dump_syms' } } } }
        v2 { dimension = 'api'; firebaseCrashlytics { symbolGenerator { csym() } } }
        v3 { dimension = 'api' }
        full { dimension = 'mode'; firebaseCrashlytics { unstrippedNativeLibsDir = 'full' } }
        lite { dimension = 'mode' }
      }
    }
    def task = p.tasks.getByName("generateCrashlyticsSymbolFile${variant}")

    then:
    task.unstrippedNativeLibsDir.asFile.get().name == libsDir
    task.symbolGenerator.get() == generator
    task.breakpadBinary.asFile.getOrNull()?.name == binaryName

    where:
    variant         || libsDir   | generator  | binaryName
    'V1FullDebug'   || 'v1'      | 'breakpad' | 'dump_syms'
    'V2FullDebug'   || 'full'    | 'csym'     | null
    'V2LiteDebug'   || 'debug'   | 'csym'     | null
    'V2LiteRelease' || 'default' | 'csym'     | null
    'V3LiteRelease' || 'default' | 'breakpad' | 'default_syms'
  }

  def "the mapping file id is injected, up to date afterwards, and uploaded"() {
    given:
    def p = project {
      buildTypes { release { minifyEnabled = true } }
    }
    googleServices(p, 'release')
    File mapping = p.file('build/outputs/mapping/release/mapping.txt')
    mapping.parentFile.mkdirs()
    mapping.text = 'a.B -> a.a:\n'
    def inject = p.tasks.getByName('injectCrashlyticsMappingFileIdRelease')
    // The id is read before the build so it can be matched in both the resource and the upload's
    // file name.
    String id = inject.mappingFileId.get()

    when:
    run(p, 'assembleRelease')

    then:
    inject.resourceFile.get().asFile.text.contains(id)
    // The spec checks the task's own up-to-date conditions, not its file history.
    inject.outputs.upToDateSpec.isSatisfiedBy(inject)
    new File(dir, "uploads/1:2:android:3/mappings/${id}.txt.gz").exists()
  }

  def "a declared mapping file is uploaded once packaging is done"() {
    given:
    File declared = new File(dir, 'custom-mapping.txt')
    declared.text = 'c.D -> c.a:\n'
    def p = project {
      // The file lies outside the build folder, and upload is enabled without minify.
      buildTypes { release { firebaseCrashlytics { mappingFileUploadEnabled = true; mappingFile = declared.path } } }
    }
    googleServices(p, 'release')
    String id = p.tasks.getByName('injectCrashlyticsMappingFileIdRelease').mappingFileId.get()
    def upload = p.tasks.getByName('uploadCrashlyticsMappingFileRelease')

    when:
    run(p, upload.name)

    // The upload is a finalizer of assembleRelease. Because run() skips finalizers, the upload is
    // run directly.
    then:
    p.tasks.getByName('assembleRelease').finalizedBy.getDependencies(null).contains(upload)
    // Decompressing and comparing shows that the declared file was sent, not R8's default path.
    new GZIPInputStream(new File(dir, "uploads/1:2:android:3/mappings/${id}.txt.gz").newInputStream()).text == declared.text
  }

  def "native build ids are injected, symbols generated and uploaded"() {
    given:
    File libs = nativeLibs()
    def p = project {
      // The stub declares no native build, so the override is the only source of libraries.
      buildTypes { debug { firebaseCrashlytics { nativeSymbolUploadEnabled = true; unstrippedNativeLibsDir = libs.path } } }
    }
    googleServices(p, 'debug')

    when:
    run(p, 'injectCrashlyticsBuildIdsDebug')
    // The cSYM file checked below shows that this run also generated symbols through the upload's
    // dependencies, with csym chosen when no generator is set.
    run(p, 'uploadCrashlyticsSymbolFileDebug')

    then:
    p.file('build/generated/crashlytics/res/debug/values/com_google_firebase_crashlytics_build_ids.xml').text
        .contains('x86_64/libdemo.so:deadbeef01')
    p.file('build/crashlytics/debug/nativeSymbols/x86_64/libdemo.so.cSYM').text.contains('answer')
    new File(dir, 'uploads/1:2:android:3/symbols/x86_64/libdemo.so.cSYM').exists()
  }

  def "breakpad symbols come from the dump_syms binary that the properties name"() {
    given:
    File libs = nativeLibs()
    File dumpSyms = new File(dir, 'tools/dump_syms')
    dumpSyms.parentFile.mkdirs()
    // The script echoes the base name of its first argument, so the output shows the library was
    // passed first.
    dumpSyms.text = '#!/bin/sh\necho "MODULE Linux x86_64 $(basename "$1")"\n'
    dumpSyms.executable = true
    // The property values win over the build type's csym() here, and the relative binary path
    // resolves against the project folder.
    def p = project([symbolGenerator: 'breakpad', breakpadBinary: 'tools/dump_syms']) {
      buildTypes { debug { firebaseCrashlytics { nativeSymbolUploadEnabled = true; unstrippedNativeLibsDir = libs.path; symbolGenerator { csym() } } } }
    }

    when:
    run(p, 'generateCrashlyticsSymbolFileDebug')

    then:
    p.file('build/crashlytics/debug/nativeSymbols/x86_64/libdemo.so.sym').text == 'MODULE Linux x86_64 libdemo.so\n'
  }

  def "a misconfigured symbol upload fails"() {
    when:
    def p = project(properties) {
      buildTypes { debug { firebaseCrashlytics { nativeSymbolUploadEnabled = true; unstrippedNativeLibsDir = libsDir } } }
    }
    googleServices(p, 'debug')
    Task upload = p.tasks.getByName('uploadCrashlyticsSymbolFileDebug')
    // Only the upload's own actions run, without its dependencies.
    upload.actions.each { it.execute(upload) }

    then:
    Exception e = thrown()
    // The message is searched for in the exception and two levels of cause, since it may arrive
    // wrapped.
    [e, e.cause, e.cause?.cause].any { it?.message?.contains(message) }

    where:
    properties                 | libsDir || message
    [symbolGenerator: 'bogus'] | 'libs'  || 'Invalid Crashlytics NDK symbol generator: bogus'
    // With no override and no native build, no library folder can be found.
    [:]                        | null    || 'could not determine unstripped native library directories'
    [useBreakpad: 'false']     | 'libs'  || 'useBreakpad is deprecated'
  }
}
