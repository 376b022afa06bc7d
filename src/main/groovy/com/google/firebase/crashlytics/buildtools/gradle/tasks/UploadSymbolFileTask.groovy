/*
 * Reads the Google app ID from the google-services.json directory, picks a Breakpad or csym symbol
 * file service from the configured generator string, and passes the symbol directory, app ID and
 * service to the Buildtools singleton for upload. An unset generator falls back to the Crashlytics
 * default, and an unrecognised value stops the task with a configuration error.
 */
package com.google.firebase.crashlytics.buildtools.gradle.tasks

import com.google.firebase.crashlytics.buildtools.Buildtools
import com.google.firebase.crashlytics.buildtools.CrashlyticsOptions
import com.google.firebase.crashlytics.buildtools.api.SymbolFileService
import com.google.firebase.crashlytics.buildtools.gradle.CrashlyticsPlugin
import com.google.firebase.crashlytics.buildtools.gradle.GoogleAppIdUtils
import com.google.firebase.crashlytics.buildtools.ndk.internal.breakpad.BreakpadSymbolFileService
import com.google.firebase.crashlytics.buildtools.ndk.internal.csym.CsymSymbolFileService

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.ProjectConfigurationException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

/**
 * A task to upload native NDK symbol files.
 */
class UploadSymbolFileTask extends DefaultTask {

  @InputDirectory // the root directory under which we expect symbol files
  final DirectoryProperty symbolFileDir = project.objects.directoryProperty()

  @InputDirectory // the root directory containing google-services.json
  final DirectoryProperty googleServicesResourceRoot = project.objects.directoryProperty()

  /**
   * Marked internal, so Gradle leaves the generator choice out of its up-to-date checks.
   */
  @Internal
  final Property<String> symbolGeneratorString = project.objects.property(String)

  @Inject
  UploadSymbolFileTask() {
    group = CrashlyticsPlugin.CRASHLYTICS_TASK_GROUP
    description = 'Upload native (NDK) symbol files to Crashlytics to symbolicate stack traces'
  }

  /**
   * Builds the task name from the affix; for example, "Release" gives
   * "uploadCrashlyticsSymbolFileRelease".
   */
  static String getTaskName(String taskAffix) {
    "uploadCrashlyticsSymbolFile${taskAffix}"
  }

  @TaskAction
  def uploadSymbolFile() {
    // The app ID is resolved before the generator is checked.
    String googleAppId = GoogleAppIdUtils.getGoogleAppId(googleServicesResourceRoot.asFile.get())

    SymbolFileService symbolFileService = null
    // The default goes through the same comparisons below, so it must equal one of the two
    // supported generators to avoid the exception.
    def symGenString = symbolGeneratorString.getOrElse(CrashlyticsOptions.SYMBOL_GENERATOR_DEFAULT)
    if (symGenString == CrashlyticsOptions.SYMBOL_GENERATOR_BREAKPAD) {
      symbolFileService = new BreakpadSymbolFileService()
    } else if (symGenString == CrashlyticsOptions.SYMBOL_GENERATOR_CSYM) {
      symbolFileService = new CsymSymbolFileService()
    } else {
      throw new ProjectConfigurationException("Invalid Crashlytics NDK symbol generator: ${symGenString}", (Throwable) null)
    }

    return Buildtools.getInstance().uploadNativeSymbolFiles(symbolFileDir.get().getAsFile(), googleAppId, symbolFileService)
  }
}
