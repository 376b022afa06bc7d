/*
 * Reads the google_app_id string that the google-services plugin wrote for a variant.
 * getGoogleServicesResourceRoot builds the variant's folder under the build directory as a lazy
 * property, and getGoogleAppId opens values/values.xml beneath that folder when a task runs.
 */
package com.google.firebase.crashlytics.buildtools.gradle

import groovy.xml.XmlSlurper
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty

/**
 * Finds the Google app id in the resources that the google-services plugin generates for a
 * variant.
 */
class GoogleAppIdUtils {
    private static final String GOOGLE_SERVICES_RES_RELATIVE_PATH = 'generated/res/google-services'
    private static final String VALUES_XML_RELATIVE_PATH = 'values/values.xml'
    private static final String GOOGLE_APP_ID_RESOURCE_NAME = 'google_app_id'

    /**
     * For example, a variant whose dirName is "free/debug" gives
     * build/generated/res/google-services/free/debug.
     */
    static DirectoryProperty getGoogleServicesResourceRoot(project, variant) {
        return project.objects.directoryProperty().value(project.layout.buildDirectory.dir(
                GOOGLE_SERVICES_RES_RELATIVE_PATH + File.separator + variant.dirName))
    }

    static String getGoogleAppId(File googleServicesResourceRoot) {
        File valuesXml = new File(googleServicesResourceRoot, VALUES_XML_RELATIVE_PATH)
        // Only the first string element whose name attribute is google_app_id counts.
        def appId = valuesXml.exists() ? new XmlSlurper().parse(valuesXml).string
                .find { it.@name == GOOGLE_APP_ID_RESOURCE_NAME } : null
        // A missing file, a missing element and an element with empty text all end in this same
        // exception.
        if (!appId?.text()) {
            throw new GradleException("Crashlytics could not find the resource " +
                    "${GOOGLE_APP_ID_RESOURCE_NAME} in ${valuesXml}. Apply the Google Services " +
                    "plugin and check that google-services.json holds this application.")
        }
        return appId.text()
    }
}
