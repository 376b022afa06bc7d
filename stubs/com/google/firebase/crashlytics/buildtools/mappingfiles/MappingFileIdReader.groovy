/*
 * Replacement for the helper library's mapping file id reader (outside code that is not served):
 * reads the id back from a values XML that Buildtools.injectMappingFileIdIntoResource wrote.
 */
package com.google.firebase.crashlytics.buildtools.mappingfiles

import com.google.firebase.crashlytics.buildtools.Buildtools
import groovy.xml.XmlSlurper

class MappingFileIdReader {
  final String mappingFileId

  private MappingFileIdReader(String mappingFileId) {
    this.mappingFileId = mappingFileId
  }

  static MappingFileIdReader create(String xmlText) {
    def string = new XmlSlurper().parseText(xmlText).string
        .find { it.@name == Buildtools.MAPPING_FILE_ID_RESOURCE_NAME }
    return new MappingFileIdReader(string.size() ? string.text() : null)
  }

  static MappingFileIdReader create(File resourceFile) {
    return create(resourceFile.getText('UTF-8'))
  }
}
