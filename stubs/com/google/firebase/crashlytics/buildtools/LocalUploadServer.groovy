/*
 * Stand-in for the upload server, which cannot be had here. It stores each upload under a local
 * folder: the system property crashlytics.upload.dir names it, else build/crashlytics-uploads
 * under the working directory. Each stored file gets a .properties file beside it with what was
 * sent with it.
 */
package com.google.firebase.crashlytics.buildtools

class LocalUploadServer {
  static final String DIR_PROPERTY = 'crashlytics.upload.dir'

  static File getRoot() {
    return new File(System.getProperty(DIR_PROPERTY) ?: 'build/crashlytics-uploads').absoluteFile
  }

  /** Stores content as <root>/<googleAppId>/<path> and returns the stored file. */
  static File store(String googleAppId, String path, File content, Map<String, String> fields) {
    File target = new File(new File(root, googleAppId), path)
    target.parentFile.mkdirs()
    target.bytes = content.bytes
    Properties properties = new Properties()
    properties.putAll(fields + [googleAppId: googleAppId])
    new File(target.path + '.properties').withWriter('UTF-8') { properties.store(it, null) }
    return target
  }
}
