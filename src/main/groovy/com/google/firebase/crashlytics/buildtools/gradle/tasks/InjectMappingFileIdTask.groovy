/*
 * Registers a per-variant Gradle task that writes a mapping file id into a generated Android
 * values XML resource under the build directory. It also adds that directory to the variant's
 * generated resource folders, so the build depends on the task. registerAndConfigure derives the
 * task name and output path from the variant and sets the id and file on the task's properties. It
 * also installs an up-to-date check that compares the configured id with the id read back from the
 * existing resource. That reader closure uses Gradle's provider file-contents API when the running
 * Gradle offers it, and plain file access otherwise. At execution, injectId passes the file and id
 * to Buildtools, which writes the resource.
 */
package com.google.firebase.crashlytics.buildtools.gradle.tasks

import com.android.build.gradle.api.BaseVariant
import com.google.firebase.crashlytics.buildtools.Buildtools
import com.google.firebase.crashlytics.buildtools.gradle.CrashlyticsPlugin
import com.google.firebase.crashlytics.buildtools.mappingfiles.MappingFileIdReader
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.Task
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.FileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskProvider

class InjectMappingFileIdTask extends DefaultTask {
  /**
   * Joined under the build directory with the variant's dirName, so a dirName of "debug" gives
   * build/generated/crashlytics/res/debug.
   */
  private static final String BUILD_RES_RELATIVE_PATH = "generated/crashlytics/res"
  private static final String VALUES_XML_RELATIVE_PATH =
      "values/com_google_firebase_crashlytics_mappingfileid.xml"

  @Input
  final Property<String> mappingFileId

  @OutputFile
  final RegularFileProperty resourceFile

  static final String REGISTER_RES_GENERATING_TASK_METHOD_NAME = "registerResGeneratingTask"
  static final String REGISTER_GENERATED_RES_FOLDERS_METHOD_NAME = "registerGeneratedResFolders"

  @Inject
  InjectMappingFileIdTask() {
    // Gradle tracks these as the task's input and output, so a changed id value makes the task
    // rerun.
    mappingFileId = project.objects.property(String.class)
    resourceFile = project.objects.fileProperty()

    group = CrashlyticsPlugin.CRASHLYTICS_TASK_GROUP
    description =
        "Injects a mapping file id into the app, used by Crashlytics for deobfuscation."
  }

  /**
   * For example, an affix of "Debug" gives "injectCrashlyticsMappingFileIdDebug".
   */
  static String getTaskName(String taskAffix) {
    return "injectCrashlyticsMappingFileId" + taskAffix
  }

  static TaskProvider<InjectMappingFileIdTask> registerAndConfigure(
      def project, BaseVariant variant, def mappingFileIdVal) {
    def taskAffix = CrashlyticsPlugin.taskAffixForVariant(variant)

    DirectoryProperty crashResDir =
        getCrashlyticsGeneratedResourceDir(project, variant.dirName)
    // This resolves lazily to
    // <crashResDir>/values/com_google_firebase_crashlytics_mappingfileid.xml, the same file the
    // task writes.
    RegularFileProperty crashlyticsResFile =
        project.objects
            .fileProperty()
            .value(crashResDir.file(VALUES_XML_RELATIVE_PATH))

    String taskName = InjectMappingFileIdTask.getTaskName(taskAffix)
    TaskProvider<InjectMappingFileIdTask> injectTaskProvider =
        project.tasks.register(taskName, InjectMappingFileIdTask.class)

    injectTaskProvider.configure {
      resourceFile.value(crashlyticsResFile)
      mappingFileId.value(mappingFileIdVal)

      // The task is up to date when the id already written to the resource file matches.
      Closure prevMappingFileId = createPreviousMappingFileIdReader(project, variant)
      outputs.upToDateWhen { task ->
        boolean upToDate = task.mappingFileId.get() == prevMappingFileId()
        Buildtools.logD("UP-TO-DATE for ${task.name} with ${task.mappingFileId.get()}: ${upToDate}")
        return upToDate
      }
    }

    // builtBy makes consumers of the generated resource folders depend on the inject task, so the
    // XML exists before they read it.
    variant.registerGeneratedResFolders(project.files(crashResDir).builtBy(injectTaskProvider))

    return injectTaskProvider
  }

  @TaskAction
  def injectId() {
    // Whatever Buildtools returns is passed back, but Gradle does not use a task action's return
    // value.
    return Buildtools.getInstance().injectMappingFileIdIntoResource(
        this.resourceFile.asFile.get(), this.mappingFileId.get())
  }

  private static DirectoryProperty getCrashlyticsGeneratedResourceDir(
      def project, def variantDir) {
    Provider generatedResDir =
        project.layout.buildDirectory.dir(
            BUILD_RES_RELATIVE_PATH + File.separator + variantDir)
    return project.objects.directoryProperty().value(generatedResDir)
  }

  Closure<String> createPreviousMappingFileIdReader(def project, def variant) {
    // Use the provider API when the running Gradle version offers it
    if (project.providers.respondsTo("fileContents")
        && Provider.metaClass.respondsTo("forUseAtConfigurationTime")) {
      def resFileContents =
          project.providers.fileContents(resourceFile).asText.forUseAtConfigurationTime()
      return { ->
        resFileContents.isPresent()
            ? MappingFileIdReader.create(resFileContents.get()).getMappingFileId()
            : null
      }
    } else {
      // In this fallback, the path comes from the variant and the file is read directly each time
      // the closure runs.
      File resDir = getTargetResDir(project, variant)
      File resFile = project.file(new File(resDir, VALUES_XML_RELATIVE_PATH))
      return { ->
        Buildtools.logD("Using File for UP-TO-DATE check: ${resFile}")
        return resFile.exists()
            ? MappingFileIdReader.create(resFile).getMappingFileId()
            : null
      }
    }
  }

  private static File getTargetResDir(def project, def variant) {
    boolean canRegisterGeneratedResFolders =
        variant.metaClass.respondsTo(
            variant, REGISTER_GENERATED_RES_FOLDERS_METHOD_NAME, FileCollection.class)
    boolean canRegisterResGeneratingTask =
        variant.metaClass.respondsTo(
            variant, REGISTER_RES_GENERATING_TASK_METHOD_NAME, Task.class, File[].class)

    // If the variant offers either registration method, this is the same generated folder that
    // registerAndConfigure writes into. Otherwise the merge-resources task's output directory is
    // used.
    return canRegisterGeneratedResFolders || canRegisterResGeneratingTask
        ? new File(new File(project.buildDir, BUILD_RES_RELATIVE_PATH), variant.dirName)
        : getMergeResourcesTask(variant).outputDir
  }

  private static Task getMergeResourcesTask(def variant) {
    return variant.mergeResourcesProvider.get()
  }
}
