/*
 * Stand-in for the Android Gradle plug-in's application variant (outside code, not rebuilt). It
 * holds only what the plug-in's code reads of a variant; no Android build happens behind it.
 */
package com.android.build.gradle.api

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

class BaseVariant {
  final Project project
  final String name
  final String dirName
  final String applicationId
  final def buildType
  final List productFlavors
  final List<TaskProvider> externalNativeBuildProviders
  final TaskProvider mergeResourcesProvider
  final VariantData variantData
  final ConfigurableFileCollection generatedResFolders

  BaseVariant(Project project, String name, String dirName, def buildType, List productFlavors,
              List<TaskProvider> externalNativeBuildProviders, TaskProvider mergeResourcesProvider,
              TaskProvider assembleTask) {
    this.project = project
    this.name = name
    this.dirName = dirName
    // The stub takes applicationId from defaultConfig alone, when the variant is made. The Android
    // plug-in's variant also applies flavor ids and build type suffixes.
    this.applicationId = project.android.defaultConfig.applicationId
    this.buildType = buildType
    this.productFlavors = productFlavors
    this.externalNativeBuildProviders = externalNativeBuildProviders
    this.mergeResourcesProvider = mergeResourcesProvider
    this.variantData = new VariantData(scope: [taskContainer: [assembleTask: assembleTask]])
    this.generatedResFolders = project.files()
  }

  void registerGeneratedResFolders(FileCollection folders) {
    generatedResFolders.from(folders)
  }

  /** Where R8 writes this variant's mapping file. */
  Provider<FileCollection> getMappingFileProvider() {
    return project.provider { project.files("${project.buildDir}/outputs/mapping/${dirName}/mapping.txt") }
  }

  void register(Task task) {
    project.tasks.named("assemble${name.capitalize()}").configure { it.dependsOn(task) }
  }

  static class VariantData {
    Map scope
  }
}
