/*
 * Hands Buildtools messages to one shared Gradle logger. Each call compares the configured
 * threshold with the message's level through Groovy's <= on the Level enum, which follows the
 * enum's declared order. With a WARN threshold, for example, logD and logI print nothing.
 */
package com.google.firebase.crashlytics.buildtools.gradle

import com.google.firebase.crashlytics.buildtools.log.CrashlyticsLogger
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

/**
 * Passes Buildtools messages at or above the given level on to Gradle's logger. Warnings are
 * dropped while {@link CrashlyticsPlugin#suppressWarnings} is true.
 */
class CrashlyticsGradleLogger implements CrashlyticsLogger {
    private static final Logger LOGGER = Logging.getLogger(CrashlyticsGradleLogger)

    final CrashlyticsLogger.Level level

    CrashlyticsGradleLogger(CrashlyticsLogger.Level level) {
        this.level = level
    }

    @Override
    void logD(String message) {
        if (level <= CrashlyticsLogger.Level.DEBUG) {
            LOGGER.debug(message)
        }
    }

    @Override
    void logI(String message) {
        if (level <= CrashlyticsLogger.Level.INFO) {
            LOGGER.info(message)
        }
    }

    @Override
    void logW(String message, Throwable cause) {
        // The static flag is read on every call, so a change takes effect at once.
        if (level <= CrashlyticsLogger.Level.WARN && !CrashlyticsPlugin.suppressWarnings) {
            LOGGER.warn(message, cause)
        }
    }
}
