/*
 * Replacement for the helper library's entry point (outside code that is not served). It writes
 * the mapping file id and native build id resources, generates native symbol files through a
 * SymbolFileService and sends mapping and symbol files to the upload server's stand-in,
 * LocalUploadServer.
 */
package com.google.firebase.crashlytics.buildtools

import com.google.firebase.crashlytics.buildtools.api.SymbolFileService
import com.google.firebase.crashlytics.buildtools.log.CrashlyticsLogger
import groovy.xml.MarkupBuilder
import java.util.zip.GZIPOutputStream
import net.fornwall.jelf.ElfFile
import net.fornwall.jelf.ElfNoteSection
import net.fornwall.jelf.ElfSectionHeader

class Buildtools {
  static final String DUMMY_MAPPING_ID = '00000000000000000000000000000000'
  static final String MAPPING_FILE_ID_RESOURCE_NAME = 'com_google_firebase_crashlytics_mappingfileid'
  static final String BUILD_IDS_RESOURCE_NAME = 'com_google_firebase_crashlytics_build_ids'

  private static final Buildtools INSTANCE = new Buildtools()
  private static CrashlyticsLogger currentLogger

  String clientTitle
  String clientVersion

  static Buildtools getInstance() {
    return INSTANCE
  }

  static void setLogger(CrashlyticsLogger logger) {
    currentLogger = logger
  }

  static void logD(String message) {
    currentLogger?.logD(message)
  }

  static void logI(String message) {
    currentLogger?.logI(message)
  }

  static void logW(String message, Throwable cause) {
    currentLogger?.logW(message, cause)
  }

  void setBuildtoolsClientInfo(String title, String version) {
    clientTitle = title
    clientVersion = version
  }

  String generateMappingFileId() {
    return UUID.randomUUID().toString().replace('-', '')
  }

  File injectMappingFileIdIntoResource(File resFile, String mappingFileId) {
    writeValuesXml(resFile) { xml ->
      xml.string(name: MAPPING_FILE_ID_RESOURCE_NAME, translatable: 'false', mappingFileId)
    }
    logD("Wrote mapping file id ${mappingFileId} to ${resFile}")
    return resFile
  }

  /** Writes "abi/library:build id" of every .so under libsDir as one string array resource. */
  File injectBuildIdsIntoResource(File libsDir, File resFile) {
    def items = nativeLibraries(libsDir).collect { File lib ->
      "${libsDir.toPath().relativize(lib.toPath())}:${readBuildId(ElfFile.from(lib))}"
    }
    writeValuesXml(resFile) { xml ->
      xml.'string-array'(name: BUILD_IDS_RESOURCE_NAME, translatable: 'false') {
        items.each { item(it) }
      }
    }
    logD("Wrote ${items.size()} build ids to ${resFile}")
    return resFile
  }

  /** Writes a symbol file for each .so under libsDir into the same relative folder of outputDir. */
  void generateNativeSymbolFiles(File libsDir, File outputDir, SymbolFileService service) {
    nativeLibraries(libsDir).each { File lib ->
      String abiPath = libsDir.toPath().relativize(lib.parentFile.toPath()).toString()
      service.generateSymbolFile(lib, new File(outputDir, abiPath))
    }
  }

  List<File> uploadNativeSymbolFiles(File symbolFileDir, String googleAppId, SymbolFileService service) {
    List<File> symbolFiles = []
    symbolFileDir.eachFileRecurse { if (it.name.endsWith(service.symbolFileExtension)) symbolFiles << it }
    return symbolFiles.sort().collect { File file ->
      String path = symbolFileDir.toPath().relativize(file.toPath()).toString()
      logI("Uploading native symbol file ${path}")
      LocalUploadServer.store(googleAppId, "symbols/${path}", file, clientFields())
    }
  }

  /** Compresses the mapping file into workDir and uploads it under its id. */
  File uploadMappingFile(File mappingFile, String mappingFileId, String googleAppId,
                         String applicationId, File workDir) {
    workDir.mkdirs()
    File compressed = new File(workDir, "mapping-${mappingFileId}.txt.gz")
    compressed.withOutputStream { out ->
      new GZIPOutputStream(out).withStream { it << mappingFile.bytes }
    }
    logI("Uploading mapping file ${mappingFile} with id ${mappingFileId}")
    return LocalUploadServer.store(googleAppId, "mappings/${mappingFileId}.txt.gz", compressed,
        clientFields() + [mappingFileId: mappingFileId, applicationId: applicationId])
  }

  /** The GNU build id note of an ELF file as lowercase hex. */
  static String readBuildId(ElfFile elf) {
    def note = elf.sectionsOfType(ElfSectionHeader.SHT_NOTE).find {
      it instanceof ElfNoteSection && it.n_type == ElfNoteSection.NT_GNU_BUILD_ID
    }
    if (note == null) {
      throw new IllegalArgumentException('ELF file has no GNU build id')
    }
    return note.descriptorBytes().encodeHex().toString()
  }

  private Map<String, String> clientFields() {
    return [client: "${clientTitle}/${clientVersion}".toString()]
  }

  private static List<File> nativeLibraries(File libsDir) {
    List<File> libs = []
    libsDir.eachFileRecurse { if (it.file && it.name.endsWith('.so')) libs << it }
    return libs.sort()
  }

  private static void writeValuesXml(File resFile, Closure body) {
    resFile.parentFile.mkdirs()
    resFile.withWriter('UTF-8') { writer ->
      writer.println('<?xml version="1.0" encoding="utf-8"?>')
      new MarkupBuilder(writer).resources { body(delegate) }
      writer.println()
    }
  }
}
