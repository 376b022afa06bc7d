/*
 * Replacement for the helper library's Breakpad generator (outside code that is not served). It
 * runs the given dump_syms binary on each library and keeps what it prints as the symbol file.
 */
package com.google.firebase.crashlytics.buildtools.ndk.internal.breakpad

import com.google.firebase.crashlytics.buildtools.api.SymbolFileService

class BreakpadSymbolFileService implements SymbolFileService {
  final String symbolFileExtension = '.sym'
  /** The dump_syms program; generation needs it, an upload does not. */
  File dumpSymsBinary

  @Override
  void generateSymbolFile(File library, File outputDir) {
    if (dumpSymsBinary == null) {
      throw new IllegalStateException('No dump_syms binary was given for Breakpad symbol generation')
    }
    outputDir.mkdirs()
    File symbolFile = new File(outputDir, library.name + symbolFileExtension)
    Process process = new ProcessBuilder(dumpSymsBinary.absolutePath, library.absolutePath)
        .redirectOutput(symbolFile).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    if (process.waitFor() != 0) {
      throw new IOException("${dumpSymsBinary} failed on ${library} with exit code ${process.exitValue()}")
    }
  }
}
