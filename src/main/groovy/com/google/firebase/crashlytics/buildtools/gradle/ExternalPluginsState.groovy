package com.google.firebase.crashlytics.buildtools.gradle

import org.gradle.api.Project

/**
 * The plugins of other makers, applied to the project, that change what Crashlytics must do.
 */
class ExternalPluginsState {
    private static final String DEXGUARD_PLUGIN_ID = 'dexguard'

    /* True when DexGuard, which obfuscates on its own, is applied to the project. */
    boolean dexguardPresent

    static ExternalPluginsState deriveFrom(Project project) {
        return new ExternalPluginsState(
                dexguardPresent: project.pluginManager.hasPlugin(DEXGUARD_PLUGIN_ID))
    }
}
