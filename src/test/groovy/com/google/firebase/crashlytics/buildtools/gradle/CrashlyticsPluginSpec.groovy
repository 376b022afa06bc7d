package com.google.firebase.crashlytics.buildtools.gradle

import com.google.firebase.crashlytics.buildtools.Buildtools
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder
import spock.lang.Specification
import spock.lang.TempDir

class CrashlyticsPluginSpec extends Specification {
  @TempDir
  File dir

  Project project(Map properties = [:], Closure android) {
    Project project = ProjectBuilder.builder().withProjectDir(dir).build()
    properties.each { k, v -> project.extensions.extraProperties.set(k, v) }
    project.apply(plugin: 'com.android.application')
    project.apply(plugin: 'com.google.firebase.crashlytics')
    project.android.defaultConfig.applicationId = 'com.example'
    project.android(android)
    project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
    return project
  }

  void run(Project project, String name) {
    Task task = project.tasks.getByName(name)
    task.taskDependencies.getDependencies(task).each { run(project, it.name) }
    task.actions.each { it.execute(task) }
  }

  File googleServices(Project project, String dirName) {
    File values = project.file("build/generated/res/google-services/${dirName}/values/values.xml")
    values.parentFile.mkdirs()
    values.text = '<resources><string name="google_app_id">1:2:android:3</string></resources>'
    return values
  }

  File nativeLibs() {
    File lib = new File(dir, 'libs/x86_64/libdemo.so')
    lib.parentFile.mkdirs()
    def gcc = ['gcc', '-shared', '-fPIC', '-Wl,--build-id=0xdeadbeef01', '-x', 'c', '-', '-o', lib.path].execute()
    gcc.withWriter { it << 'int answer(void) { return 42; }' }
    assert gcc.waitFor() == 0
    return lib.parentFile.parentFile
  }

  def setup() {
    System.setProperty('crashlytics.upload.dir', new File(dir, 'uploads').path)
  }

  def "an unknown logDebug level fails to apply"() {
    when:
    project(['com.google.firebase.crashlytics.logDebug': 'LOUD']) {}

    then:
    thrown(Exception)
  }

  def "applying to a library module fails"() {
    when:
    ProjectBuilder.builder().withProjectDir(dir).build().apply(plugin: 'com.android.library')
    def p = ProjectBuilder.builder().build()
    p.apply(plugin: 'com.google.firebase.crashlytics')
    p.apply(plugin: 'com.android.library')

    then:
    thrown(Exception)
  }

  def "obfuscation decides the upload task and the injected id"() {
    when:
    def p = project {
      buildTypes { release { minifyEnabled = true } }
    }

    then:
    p.tasks.findByName('uploadCrashlyticsMappingFileRelease') != null
    p.tasks.findByName('uploadCrashlyticsMappingFileDebug') == null
    p.tasks.getByName('injectCrashlyticsMappingFileIdDebug').mappingFileId.get() == Buildtools.DUMMY_MAPPING_ID
    p.tasks.getByName('injectCrashlyticsMappingFileIdRelease').mappingFileId.get() != Buildtools.DUMMY_MAPPING_ID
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
    String id = inject.mappingFileId.get()

    when:
    run(p, 'assembleRelease')

    then:
    inject.resourceFile.get().asFile.text.contains(id)
    inject.outputs.upToDateSpec.isSatisfiedBy(inject)
    new File(dir, "uploads/1:2:android:3/mappings/${id}.txt.gz").exists()
  }

  def "native build ids are injected, symbols generated and uploaded"() {
    given:
    File libs = nativeLibs()
    def p = project {
      buildTypes { debug { firebaseCrashlytics { nativeSymbolUploadEnabled = true; unstrippedNativeLibsDir = libs.path } } }
    }
    googleServices(p, 'debug')

    when:
    run(p, 'injectCrashlyticsBuildIdsDebug')
    run(p, 'uploadCrashlyticsSymbolFileDebug')

    then:
    p.file('build/generated/crashlytics/res/debug/values/com_google_firebase_crashlytics_build_ids.xml').text
        .contains('x86_64/libdemo.so:deadbeef01')
    p.file('build/crashlytics/debug/nativeSymbols/x86_64/libdemo.so.cSYM').text.contains('answer')
    new File(dir, 'uploads/1:2:android:3/symbols/x86_64/libdemo.so.cSYM').exists()
  }
}
