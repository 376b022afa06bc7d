/*
 * Replacement for the helper library's symbol file service interface (outside code that is not
 * served): one way of turning a native library into a symbol file.
 */
package com.google.firebase.crashlytics.buildtools.api

interface SymbolFileService {
  /** Writes the symbol file of one unstripped native library into outputDir. */
  void generateSymbolFile(File library, File outputDir)

  /** The ending of the files this service writes; an upload sends those. */
  String getSymbolFileExtension()
}
