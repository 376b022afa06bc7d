/*
 * Registers one task per variant that turns unstripped native libraries into symbol files.
 * registerAndConfigure wires the task's inputs lazily from the variant and from settings resolved
 * by CrashlyticsPlugin. When the task runs, generateSymbolFiles picks a SymbolFileService by
 * generator name, empties the output folder and hands both folders to Buildtools. Because the
 * folder is emptied first, symbol files left by earlier runs do not remain.
 */
package com.google.firebase.crashlytics.buildtools.gradle.tasks

import com.google.firebase.crashlytics.buildtools.Buildtools
import com.google.firebase.crashlytics.buildtools.CrashlyticsOptions
import com.google.firebase.crashlytics.buildtools.api.SymbolFileService
import com.google.firebase.crashlytics.buildtools.gradle.CrashlyticsPlugin
import com.google.firebase.crashlytics.buildtools.gradle.ProjectVariantState
import com.google.firebase.crashlytics.buildtools.ndk.internal.breakpad.BreakpadSymbolFileService
import com.google.firebase.crashlytics.buildtools.ndk.internal.csym.CsymSymbolFileService
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.ProjectConfigurationException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskProvider

/**
 * A task to generate symbol files from the variant's unstripped native libraries, with the
 * configured symbol generator.
 */
class GenerateSymbolFileTask extends DefaultTask {
  /**
   * Placed under the variant's Crashlytics build folder; the spec finds it at
   * build/crashlytics/debug/nativeSymbols for the debug variant.
   */
  private static final String SYMBOLS_RELATIVE_PATH = 'nativeSymbols'

  /**
   * Gradle checks that this folder exists before the action runs.
   */
  @InputDirectory
  final DirectoryProperty unstrippedNativeLibsDir = project.objects.directoryProperty()

  @Input
  final Property<String> symbolGenerator = project.objects.property(String)

  /**
   * Optional, so a csym variant can leave it unset without Gradle failing its file check.
   */
  @InputFile
  @Optional
  final RegularFileProperty breakpadBinary = project.objects.fileProperty()

  @OutputDirectory
  final DirectoryProperty symbolFileOutputDir = project.objects.directoryProperty()

  @Inject
  GenerateSymbolFileTask() {
    group = CrashlyticsPlugin.CRASHLYTICS_TASK_GROUP
    description = 'Generate native (NDK) symbol files for upload to Crashlytics'
  }

  /**
   * For example, an affix of "Release" gives "generateCrashlyticsSymbolFileRelease".
   */
  static String getTaskName(String taskAffix) {
    "generateCrashlyticsSymbolFile${taskAffix}"
  }

  static TaskProvider<GenerateSymbolFileTask> registerAndConfigure(
      Project project, ProjectVariantState.Provider variantStateProvider) {
    def variant = variantStateProvider.providedVariant
    def taskAffix = CrashlyticsPlugin.taskAffixForVariant(variant)
    // This value can be null or empty, and Groovy truth below treats both as no override.
    def unstrippedNativeLibsPathOverride = variantStateProvider.providedExtension.unstrippedNativeLibsDir

    TaskProvider taskProvider = project.tasks.register(getTaskName(taskAffix), GenerateSymbolFileTask)
    // The closure runs only when the task is realized, so variant settings are read late.
    taskProvider.configure {
      // The same libraries as InjectBuildIdsTask: the override, else the first native build's output.
      if (unstrippedNativeLibsPathOverride) {
        // A null task adds no dependency, and the override folder must then already exist.
        def androidNdkTask = CrashlyticsPlugin.getNdkDependencyOrNull(project, variant, taskAffix)
        if (androidNdkTask) {
          dependsOn androidNdkTask
        }
        unstrippedNativeLibsDir.set(project.file(unstrippedNativeLibsPathOverride))
      } else {
        // Mapping through the first native build's task provider keeps the folder lazy. objFolder
        // is used when that task has it, otherwise soFolder.
        unstrippedNativeLibsDir.set(variant.externalNativeBuildProviders[0]
            .flatMap { it.hasProperty("objFolder") ? it.objFolder : it.soFolder })
      }
      symbolGenerator.set(CrashlyticsPlugin.resolveSymbolGeneratorProperty(variantStateProvider))
      breakpadBinary.set(CrashlyticsPlugin.resolveBreakpadBinaryProperty(variantStateProvider))
      symbolFileOutputDir.set(CrashlyticsPlugin.getCrashlyticsBuildDir(project, variant.dirName)
          .dir(SYMBOLS_RELATIVE_PATH))
    }
    return taskProvider
  }

  @TaskAction
  def generateSymbolFiles() {
    SymbolFileService symbolFileService
    // get() fails if no generator is set. A name such as 'bogus' matches neither constant and
    // reaches the exception, whose message the spec checks.
    if (symbolGenerator.get() == CrashlyticsOptions.SYMBOL_GENERATOR_BREAKPAD) {
      // getOrNull passes null when no binary is configured.
      symbolFileService = new BreakpadSymbolFileService(dumpSymsBinary: breakpadBinary.asFile.getOrNull())
    } else if (symbolGenerator.get() == CrashlyticsOptions.SYMBOL_GENERATOR_CSYM) {
      symbolFileService = new CsymSymbolFileService()
    } else {
      // The cast selects the constructor that takes a single Throwable cause, since a bare null
      // fits more than one constructor.
      throw new ProjectConfigurationException("Invalid Crashlytics NDK symbol generator: ${symbolGenerator.get()}", (Throwable) null)
    }
    File outputDir = symbolFileOutputDir.asFile.get()
    // Deleting first removes symbol files of libraries that are no longer built. The service then
    // writes per-ABI subfolders back into this folder.
    project.delete(outputDir)
    Buildtools.getInstance().generateNativeSymbolFiles(
        unstrippedNativeLibsDir.asFile.get(), outputDir, symbolFileService)
  }
}
