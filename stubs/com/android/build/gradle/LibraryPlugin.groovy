/*
 * Stand-in for the Android Gradle plug-in's library plug-in, id 'com.android.library' (outside
 * code, not rebuilt). Its extension has libraryVariants, which is how a library module is told
 * apart. It then applies the application stand-in on the same extension, so that watchers of
 * 'com.android.application' see the library module.
 */
package com.android.build.gradle

import com.android.build.gradle.api.BaseVariant
import org.gradle.api.DomainObjectSet
import org.gradle.api.Plugin
import org.gradle.api.Project

class LibraryPlugin implements Plugin<Project> {
  @Override
  void apply(Project project) {
    project.extensions.create('android', LibraryExtension, project)
    project.pluginManager.apply('com.android.application')
  }
}

class LibraryExtension extends AppExtension {
  LibraryExtension(Project project) {
    super(project)
  }

  DomainObjectSet<BaseVariant> getLibraryVariants() {
    return applicationVariants
  }
}
