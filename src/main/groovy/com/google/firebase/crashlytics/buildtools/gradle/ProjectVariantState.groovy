package com.google.firebase.crashlytics.buildtools.gradle

import com.android.build.gradle.api.BaseVariant
import com.google.firebase.crashlytics.buildtools.Buildtools
import org.gradle.api.Project
import org.gradle.api.UnknownTaskException

/**
 * A collection of data derived from a project variant, including the variant's obfuscation task.
 */
class ProjectVariantState {

    Project project
    Object variant
    CrashlyticsExtension extension
    boolean agpObfuscationEnabled
    String agpObfuscationTaskName

    static ProjectVariantState deriveFrom(Project project, Object variant, Object buildType) {
        Buildtools.logD("Instantiating ProjectVariantState for ${project.displayName}, "
                + "variant: ${variant.name}")
        return new ProjectVariantState().with {
            resolveObfuscatorSettings(project, variant, buildType)
            return it
        }
    }

    /**
     * Determines if a task with a given name exists, using tasks.named when it is available and
     * tasks.findByName otherwise.
     *
     * @param project The project instance to search within
     * @param taskName The full name of the task to determine existence of
     * @return Returns the given task name if it exists, otherwise returns null
     */
    private static String findTaskByName(Object project, Object taskName) {
        // The respondsTo check lets the same lookup work on task containers that have no named
        // method, falling back to findByName.
        if (project.tasks.metaClass.respondsTo(project.tasks, "named")) {
            try {
                // Attempt to retrieve the task.
                project.tasks.named(taskName)
                return taskName
            } catch (UnknownTaskException e) {
                return null
            }
        } else {
            // findByName gives null for a missing task instead of throwing, so no catch is needed
            // here.
            return project.tasks.findByName(taskName) != null ? taskName : null
        }
    }

    /**
     * Determines the active AGP obfuscation task name by reference, if one exists.
     *
     * @param project The associated project
     * @param buildType The associated build type
     * @param taskAffix The capitalized variant name
     */
    private String findObfuscatorTask(Object project, Object buildType, Object taskAffix) {
        // Determine if we should look for R8 or Proguard.
        def r8TaskName = findTaskByName(project, "minify${taskAffix}WithR8")
        def transformR8TaskName = findTaskByName(project, "transformClassesAndResourcesWithR8For${taskAffix}")
        def proguardTaskName = findTaskByName(project, "minify${taskAffix}WithProguard")
        def transformProguardTaskName = findTaskByName(project, "transformClassesAndResourcesWithProguardFor${taskAffix}")
        // All four names are probed first. Under minifyEnabled the order is R8 minify, R8
        // transform, then Proguard minify, and otherwise the Proguard transform name, which may be
        // null. For example, if only minifyFreeDebugWithProguard exists, that name is returned.
        if (buildType.hasProperty('minifyEnabled') && buildType.minifyEnabled) {
            if (r8TaskName != null) {
                return r8TaskName
            } else if (transformR8TaskName != null) {
                return transformR8TaskName
            } else if (!project.hasProperty('android.enableR8') && buildType.hasProperty('useProguard') && buildType.useProguard == false) {
                // Even if R8 is not available, if 'useProguard' is explicitly false, we can just skip
                // looking for the Proguard task.
                return null
            } else if (proguardTaskName != null) {
                return proguardTaskName
            } else {
                return transformProguardTaskName
            }
        } else if (buildType.hasProperty('runProguard') && buildType.runProguard) {
            // Fall back to the older Proguard configuration through the "runProguard" property.
            return proguardTaskName
        }

        def dexTaskName = findTaskByName(project, "dex${taskAffix}")
        if (dexTaskName != null) {
            return dexTaskName
        }

        return null
    }

    private void resolveObfuscatorSettings(Object project, Object variant, Object buildType) {
        // capitalize changes only the first character, so "freeDebug" becomes "FreeDebug" and the
        // task name becomes "minifyFreeDebugWithR8".
        String taskAffix = variant.name.capitalize()

        // The enabled flag is derived from this name alone, so a found dex task also sets it to
        // true.
        agpObfuscationTaskName = findObfuscatorTask(project, buildType, taskAffix)

        // Determine if any obfuscation will be run as part of the build.
        agpObfuscationEnabled = agpObfuscationTaskName != null
    }

    static class Provider {
        ProjectVariantState state
        final Project providedProject
        final BaseVariant providedVariant
        final CrashlyticsExtension providedExtension

        Provider(Project project, BaseVariant variant) {
            this.providedProject = project
            this.providedVariant = variant
            // The merged extension is built eagerly here, while the task lookup waits until the
            // first get.
            this.providedExtension = CrashlyticsExtension.createMergedVariantExtension(
                    project, project.android.defaultConfig, variant)
        }

        /**
         * Because get is synchronized, concurrent callers derive the state only once, and every
         * later call returns the same cached instance.
         */
        synchronized ProjectVariantState get() {
            if (state == null) {
                // Derive the obfuscation settings first.
                state = ProjectVariantState.deriveFrom(
                        providedProject, providedVariant, providedVariant.buildType)

                // Then attach the provided extension, project and variant.
                state.extension = providedExtension
                state.project = providedProject
                state.variant = providedVariant
            }
            return state
        }
    }
}
