/*
 * Registers and runs a per-variant Gradle task that passes a native-library directory to
 * `Buildtools.injectBuildIdsIntoResource` and writes the result to a values XML file.
 * `registerAndConfigure` names the task from the variant's affix and picks its input directory.
 * That directory is either the extension's unstripped-libs override, which depends on the NDK or
 * merge-native-libs task, or the first external native build's object or shared-library folder. It
 * then registers the generated resource folder on the variant as built by the task, so consumers
 * of that folder run the task first.
 */
package com.google.firebase.crashlytics.buildtools.gradle.tasks

import com.google.firebase.crashlytics.buildtools.Buildtools
import com.google.firebase.crashlytics.buildtools.gradle.CrashlyticsPlugin
import com.google.firebase.crashlytics.buildtools.gradle.ProjectVariantState
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.UnknownTaskException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.SkipWhenEmpty
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskProvider

class InjectBuildIdsTask extends DefaultTask {
  private static final String BUILD_RES_RELATIVE_PATH = "generated/crashlytics/res"
  private static final String VALUES_XML_RELATIVE_PATH = "values/com_google_firebase_crashlytics_build_ids.xml"

  @InputDirectory
  @SkipWhenEmpty
  final DirectoryProperty mergedNativeLibsDirs = project.objects.directoryProperty()

  @OutputFile
  final RegularFileProperty resourceFile = project.objects.fileProperty()

  @Inject
  InjectBuildIdsTask() {
    group = CrashlyticsPlugin.CRASHLYTICS_TASK_GROUP
    description = 'Inject all Build Ids into the app, used by Crashlytics for symbolication'
  }

  /**
   * For example, an affix of "Release" yields "injectCrashlyticsBuildIdsRelease".
   */
  static String getTaskName(String taskAffix) {
    return "injectCrashlyticsBuildIds${taskAffix}"
  }

  /**
   * Resolves lazily under the build directory, giving build/generated/crashlytics/res/<variantDir>
   * with the platform separator.
   */
  private static DirectoryProperty getCrashlyticsGeneratedResourceDir(Object project, Object variantDir) {
    Provider generatedResDir = project.layout.buildDirectory.dir(
            BUILD_RES_RELATIVE_PATH + File.separator + variantDir)
    return project.objects.directoryProperty().value(generatedResDir)
  }

  @TaskAction
  def injectBuildIds() {
    // Both properties must be set by `registerAndConfigure`, since `get()` throws on an unset
    // property.
    Buildtools.getInstance().injectBuildIdsIntoResource(
            mergedNativeLibsDirs.asFile.get(),
            resourceFile.asFile.get()
    )
  }

  static void registerAndConfigure(Project project, ProjectVariantState.Provider variantStateProvider, Object androidNdkTask) {
    def variant = variantStateProvider.providedVariant
    def taskAffix = CrashlyticsPlugin.taskAffixForVariant(variant)
    def taskName = getTaskName(taskAffix)
    def unstrippedNativeLibsPathOverride = variantStateProvider.providedExtension.unstrippedNativeLibsDir
    DirectoryProperty crashResDir = getCrashlyticsGeneratedResourceDir(project, variant.dirName)
    // The XML sits in a values subfolder of `crashResDir`, the folder later registered as
    // generated resources.
    RegularFileProperty crashlyticsResFile = project.objects.fileProperty().value(crashResDir.file(VALUES_XML_RELATIVE_PATH))

    TaskProvider taskProvider = project.tasks.register(taskName, InjectBuildIdsTask)
    taskProvider.configure {
      // Groovy truth treats both null and an empty path as no override.
      if (unstrippedNativeLibsPathOverride) {
        // With an explicit unstripped libs path, depend on the NDK task or the merge task
        // that produces those libraries.
        if (androidNdkTask) {
          dependsOn androidNdkTask
        } else {
          // A null result adds no dependency, and the task still reads the override path.
          def mergeNativeLibsTask = getMergeNativeLibsTaskOrNull(project, taskAffix)
          if (mergeNativeLibsTask != null) {
            dependsOn mergeNativeLibsTask
          }
        }
        mergedNativeLibsDirs.set(project.file(unstrippedNativeLibsPathOverride))
      } else {
        // Otherwise, use the object (or shared library) folder of the first external native build.
        def unstrippedPathFileProvider = variant.externalNativeBuildProviders[0]
                .flatMap { it.hasProperty("objFolder") ? it.objFolder : it.soFolder }
        mergedNativeLibsDirs.set(unstrippedPathFileProvider)
      }

      resourceFile.value(crashlyticsResFile)
    }

    // `builtBy` ties the folder to the task provider, so whatever consumes these resources depends
    // on the task.
    variant.registerGeneratedResFolders(project.files(crashResDir).builtBy(taskProvider))
  }

  private static TaskProvider getMergeNativeLibsTaskOrNull(Project project, String taskAffix) {
    try {
      // For affix "Debug" this looks up "mergeDebugNativeLibs". `named` throws when the task is
      // absent, which is turned into null.
      return project.getTasks().named("merge${taskAffix}NativeLibs")
    } catch (UnknownTaskException ignored) {
      return null
    }
  }
}
