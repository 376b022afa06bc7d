/*
 * Replacement for the helper library's logger interface (outside code that is not served).
 */
package com.google.firebase.crashlytics.buildtools.log

interface CrashlyticsLogger {
  enum Level { DEBUG, INFO, WARN, ERROR }

  void logD(String message)

  void logI(String message)

  void logW(String message, Throwable cause)
}
