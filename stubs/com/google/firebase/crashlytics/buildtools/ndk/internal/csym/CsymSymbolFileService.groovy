/*
 * Replacement for the helper library's csym generator (outside code that is not served). It writes
 * a plain-text file per library: a header with the library name, machine and GNU build id, then
 * one line per function of the ELF symbol table, "address size name" in hexadecimal.
 */
package com.google.firebase.crashlytics.buildtools.ndk.internal.csym

import com.google.firebase.crashlytics.buildtools.Buildtools
import com.google.firebase.crashlytics.buildtools.api.SymbolFileService
import net.fornwall.jelf.ElfFile
import net.fornwall.jelf.ElfSymbol

class CsymSymbolFileService implements SymbolFileService {
  final String symbolFileExtension = '.cSYM'

  @Override
  void generateSymbolFile(File library, File outputDir) {
    ElfFile elf = ElfFile.from(library)
    def table = elf.symbolTableSection ?: elf.dynamicSymbolTableSection
    if (table == null) {
      throw new IllegalArgumentException("No symbol table in ${library}")
    }
    def functions = table.symbols.findAll { it.type == ElfSymbol.STT_FUNC && it.st_value != 0 }
        .sort { it.st_value }
    outputDir.mkdirs()
    new File(outputDir, library.name + symbolFileExtension).withWriter('UTF-8') { out ->
      out.println("csym ${library.name} ${elf.e_machine} ${Buildtools.readBuildId(elf)}")
      functions.each { out.println("${Long.toHexString(it.st_value)} ${Long.toHexString(it.st_size)} ${it.name}") }
    }
  }
}
