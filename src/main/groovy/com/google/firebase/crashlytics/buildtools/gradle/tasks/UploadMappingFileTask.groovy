package com.google.firebase.crashlytics.buildtools.gradle.tasks

import com.google.firebase.crashlytics.buildtools.Buildtools
import com.google.firebase.crashlytics.buildtools.gradle.CrashlyticsPlugin
import com.google.firebase.crashlytics.buildtools.gradle.GoogleAppIdUtils
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

/**
 * A task to upload an obfuscation mapping file under the id that was injected into the app.
 */
class UploadMappingFileTask extends DefaultTask {

  @Input
  final Property<String> mappingFileId = project.objects.property(String)

  @InputFiles
  Provider<FileCollection> mappingFileProvider

  @InputDirectory // the root directory of the google-services resources
  final DirectoryProperty googleServicesResourceRoot = project.objects.directoryProperty()

  @Input
  final Property<String> applicationId = project.objects.property(String)

  @Internal // where the mapping file is prepared for upload
  final DirectoryProperty crashlyticsBuildDir = project.objects.directoryProperty()

  @Inject
  UploadMappingFileTask() {
    group = CrashlyticsPlugin.CRASHLYTICS_TASK_GROUP
    description = 'Upload the obfuscation mapping file to Crashlytics to deobfuscate stack traces'
  }

  /**
   * For example, an affix of "Release" gives "uploadCrashlyticsMappingFileRelease".
   */
  static String getTaskName(String taskAffix) {
    "uploadCrashlyticsMappingFile${taskAffix}"
  }

  @TaskAction
  def uploadMappingFile() {
    String googleAppId = GoogleAppIdUtils.getGoogleAppId(googleServicesResourceRoot.asFile.get())
    return Buildtools.getInstance().uploadMappingFile(mappingFileProvider.get().singleFile,
        mappingFileId.get(), googleAppId, applicationId.get(), crashlyticsBuildDir.asFile.get())
  }
}
