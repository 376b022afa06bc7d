/*
 * Holds the Crashlytics settings written in the Gradle DSL and merges them into one object per
 * build variant. createMergedVariantExtension starts from an empty instance and layers
 * defaultConfig, then the build type, then the product flavors. Each layer goes through
 * applyExtension, so a later layer overrides earlier ones only where it sets a value.
 * symbolGenerator builds the nested SymbolGenerator block that sets the generator type and the
 * breakpad binary.
 */
package com.google.firebase.crashlytics.buildtools.gradle

import com.android.build.gradle.api.BaseVariant
import com.google.firebase.crashlytics.buildtools.CrashlyticsOptions
import org.gradle.api.Project

class CrashlyticsExtension {

  final public static String EXTENSION_NAME = 'firebaseCrashlytics'

  static final String EXT_UNSTRIPPED_NATIVE_LIBS_DIR = 'unstrippedNativeLibsDir'
  static final String EXT_STRIPPED_NATIVE_LIBS_DIR = 'strippedNativeLibsDir'
  static final def EXT_SYMBOL_GENERATOR = 'symbolGeneratorExtension'

  /**
   * applyExtension reads and writes these by name through getProperty and setProperty, so each
   * entry must match a property name exactly, and a property left out of this list is never
   * merged.
   */
  static final String[] EXTENSION_PROPERTIES = [
      'mappingFile',
      'mappingFileUploadEnabled',
      'nativeSymbolUploadEnabled',
      EXT_UNSTRIPPED_NATIVE_LIBS_DIR,
      EXT_STRIPPED_NATIVE_LIBS_DIR,
      EXT_SYMBOL_GENERATOR
  ]

  Project project

  String mappingFile
  Boolean mappingFileUploadEnabled
  Boolean nativeSymbolUploadEnabled

  /**
   * Untyped, so the DSL may assign any value here.
   */
  def unstrippedNativeLibsDir
  String strippedNativeLibsDir

  SymbolGenerator symbolGeneratorExtension

  CrashlyticsExtension(Project project) {
    this.project = project
  }

  private static CrashlyticsExtension createDefaultExtension(Project project) {
    return new CrashlyticsExtension(project)
  }

  static CrashlyticsExtension createMergedVariantExtension(def project, def defaultConfig, BaseVariant variant) {
    //Merge the extensions together, starting with default, adding buildType, then applying flavors in reverse
    def variantCrashlyticsExtension = createDefaultExtension(project)

    // Apply default config
    if (defaultConfig && defaultConfig.extensions.firebaseCrashlytics) {
      variantCrashlyticsExtension.applyExtension(defaultConfig.extensions.firebaseCrashlytics)
    }

    // Apply build type
    if (variant.buildType.extensions.firebaseCrashlytics) {
      variantCrashlyticsExtension.applyExtension(variant.buildType.extensions.firebaseCrashlytics)
    }

    // Dimensions are walked in reverse, so the first-listed dimension is applied last and wins.
    // Example: dimensions [api, mode] apply the mode flavor first and then the api flavor.
    def flavorDimensions = project.android.flavorDimensionList
    if (flavorDimensions) {
      // Apply flavors (in reverse order)
      flavorDimensions.reverse().each { dimension ->
        variant.productFlavors.each { flavor ->
          if (dimension == flavor.dimension) {
            variantCrashlyticsExtension.applyExtension(flavor.getProperty(EXTENSION_NAME))
          }
        }
      }
    }

    return variantCrashlyticsExtension
  }

  SymbolGenerator symbolGenerator(Closure closure) {
    // Each call starts from a fresh instance, so values from an earlier symbolGenerator block are
    // discarded.
    symbolGeneratorExtension = new SymbolGenerator()
    project.configure(symbolGeneratorExtension, closure)
    return symbolGeneratorExtension
  }

  /**
   * Apply all properties from given extension to this one, using non-null properties overwrite
   */
  private void applyExtension(def toApply) {
    if (toApply) {
      EXTENSION_PROPERTIES.each { propName ->
        def newVal = toApply.getProperty(propName)
        // Skipping nulls keeps an unset field in this layer from erasing an earlier layer's value,
        // while an explicit false still overrides.
        if (newVal != null) {
          setProperty(propName, newVal)
        }
      }
    }
  }

  public static class SymbolGenerator {
    String symbolGeneratorType

    File breakpadBinary

    void csym() {
      symbolGeneratorType = CrashlyticsOptions.SYMBOL_GENERATOR_CSYM
    }

    void breakpad() {
      symbolGeneratorType = CrashlyticsOptions.SYMBOL_GENERATOR_BREAKPAD
    }

    void breakpad(Closure closure) {
      breakpad()
      closure.call()
    }

    void binary(File binFile) {
      breakpadBinary = binFile
    }

    void binary(String binPath) {
      breakpadBinary = new File(binPath)
    }
  }
}
