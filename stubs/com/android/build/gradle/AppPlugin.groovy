/*
 * Stand-in for the Android Gradle plug-in, id 'com.android.application' (outside code, not
 * rebuilt). It gives the `android` extension and, after evaluation, one variant per build type and
 * flavor combination with the task names the plug-in's code looks up. Its tasks build nothing.
 */
package com.android.build.gradle

import com.android.build.gradle.api.BaseVariant
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.DomainObjectSet
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory

class AppPlugin implements Plugin<Project> {
  @Override
  void apply(Project project) {
    AppExtension android = project.extensions.findByType(AppExtension) ?:
        project.extensions.create('android', AppExtension, project)
    project.afterEvaluate {
      def flavorGroups = android.flavorDimensionList
          .collect { dimension -> android.productFlavors.findAll { it.dimension == dimension } }
          .findAll { it }
      if (!flavorGroups && android.productFlavors) {
        flavorGroups = [android.productFlavors.toList()]
      }
      def flavorCombinations = flavorGroups ? flavorGroups.combinations() : [[]]
      android.buildTypes.each { buildType ->
        flavorCombinations.each { List flavors ->
          String flavorName = flavors.withIndex().collect { f, i -> i ? f.name.capitalize() : f.name }.join('')
          String name = flavorName ? flavorName + buildType.name.capitalize() : buildType.name
          android.applicationVariants.add(createVariant(project, android, name,
              flavorName ? "${flavorName}/${buildType.name}" : buildType.name, buildType, flavors))
        }
      }
    }
  }

  private static BaseVariant createVariant(Project project, AppExtension android, String name,
                                           String dirName, def buildType, List flavors) {
    String affix = name.capitalize()
    if (buildType.minifyEnabled) {
      project.tasks.register("minify${affix}WithR8")
    }
    def nativeBuilds = []
    if (android.externalNativeBuildOutputDir) {
      nativeBuilds << project.tasks.register("externalNativeBuild${affix}", ExternalNativeBuildTask) {
        objFolder.set(project.file(android.externalNativeBuildOutputDir))
      }
      project.tasks.register("strip${affix}DebugSymbols") { dependsOn nativeBuilds[0] }
      project.tasks.register("merge${affix}NativeLibs") { dependsOn nativeBuilds[0] }
    }
    // This task has no action in the stub, so nothing is merged into outputDir, unlike the Android
    // plug-in's merge task.
    def mergeResources = project.tasks.register("merge${affix}Resources", MergeResourcesTask) {
      outputDir = project.file("${project.buildDir}/intermediates/res/merged/${dirName}")
    }
    // Here assemble depends only on the merge task and on tasks added through
    // BaseVariant.register, while the Android plug-in's assemble depends on its whole packaging
    // chain.
    def assemble = project.tasks.register("assemble${affix}") { dependsOn mergeResources }
    BaseVariant variant = new BaseVariant(project, name, dirName, buildType, flavors,
        nativeBuilds, mergeResources, assemble)
    mergeResources.configure { resFolders.from(variant.generatedResFolders) }
    return variant
  }
}

class AppExtension {
  final DefaultConfig defaultConfig
  final NamedDomainObjectContainer<BuildType> buildTypes
  final NamedDomainObjectContainer<ProductFlavor> productFlavors
  final DomainObjectSet<BaseVariant> applicationVariants
  List<String> flavorDimensionList = []
  /** Declares a native build: the folder that it writes its unstripped libraries to, per ABI. */
  def externalNativeBuildOutputDir

  AppExtension(Project project) {
    defaultConfig = project.objects.newInstance(DefaultConfig)
    buildTypes = project.objects.domainObjectContainer(BuildType) { project.objects.newInstance(BuildType, it) }
    productFlavors = project.objects.domainObjectContainer(ProductFlavor) { project.objects.newInstance(ProductFlavor, it) }
    applicationVariants = project.objects.domainObjectSet(BaseVariant)
    buildTypes.create('debug')
    buildTypes.create('release')
  }

  void defaultConfig(Closure closure) {
    defaultConfig.with(closure)
  }

  void buildTypes(Closure closure) {
    buildTypes.configure(closure)
  }

  void productFlavors(Closure closure) {
    productFlavors.configure(closure)
  }

  void flavorDimensions(String... dimensions) {
    flavorDimensionList = dimensions.toList()
  }
}

class DefaultConfig {
  String applicationId
}

class BuildType {
  final String name
  boolean minifyEnabled

  @Inject
  BuildType(String name) {
    this.name = name
  }
}

class ProductFlavor {
  final String name
  String dimension

  @Inject
  ProductFlavor(String name) {
    this.name = name
  }
}

/**
 * No action is defined, so this stub compiles nothing into objFolder.
 */
class ExternalNativeBuildTask extends DefaultTask {
  @OutputDirectory
  final DirectoryProperty objFolder = project.objects.directoryProperty()
}

class MergeResourcesTask extends DefaultTask {
  @InputFiles
  final def resFolders = project.files()
  @OutputDirectory
  File outputDir
}
