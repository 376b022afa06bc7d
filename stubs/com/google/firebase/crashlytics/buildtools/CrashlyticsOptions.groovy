/*
 * Replacement for the helper library's options (outside code that is not served): the names of
 * the native symbol generators.
 */
package com.google.firebase.crashlytics.buildtools

class CrashlyticsOptions {
  static final String SYMBOL_GENERATOR_CSYM = 'csym'
  static final String SYMBOL_GENERATOR_BREAKPAD = 'breakpad'
  static final String SYMBOL_GENERATOR_DEFAULT = SYMBOL_GENERATOR_CSYM
}
