/*
 * Sets up Crashlytics build support for an Android application module. On apply it configures
 * Buildtools logging and client info from project properties. Only once the application plugin is
 * present does it record external plugin state, reject library projects and add
 * firebaseCrashlytics extension blocks. After evaluation, each application variant gets a
 * ProjectVariantState.Provider that drives registration of a mapping-file ID injection task and an
 * optional mapping upload task wired into packaging tasks. When native symbol upload is enabled it
 * also registers build-ID injection, symbol generation and symbol upload tasks. The project and
 * externalPluginsState fields set during apply are read by the later methods.
 */
package com.google.firebase.crashlytics.buildtools.gradle

import com.google.firebase.crashlytics.buildtools.Buildtools
import com.google.firebase.crashlytics.buildtools.CrashlyticsOptions
import com.google.firebase.crashlytics.buildtools.gradle.tasks.GenerateSymbolFileTask
import com.google.firebase.crashlytics.buildtools.gradle.tasks.InjectBuildIdsTask
import com.google.firebase.crashlytics.buildtools.gradle.tasks.InjectMappingFileIdTask
import com.google.firebase.crashlytics.buildtools.gradle.tasks.UploadMappingFileTask
import com.google.firebase.crashlytics.buildtools.gradle.tasks.UploadSymbolFileTask
import com.google.firebase.crashlytics.buildtools.log.CrashlyticsLogger

import javax.annotation.Nonnull

import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.UnknownTaskException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * A {@link Plugin} that may be applied to an Android application project to
 * automatically configure the Firebase Crashlytics SDK. In particular, the plugin
 * does the following:
 * <ul>
 *     <li>Automatically create any necessary model objects for storing project
 *     and variant configurations.</li>
 *     <li>When mapping file upload is enabled, ensure that a mapping file ID
 *     is injected into the build and create tasks to upload mapping files to
 *     Firebase.</li>
 *     <li>When native symbol upload is enabled, process native binaries for
 *     upload to Firebase and create tasks to upload them.</li>
 * </ul>
 */
class CrashlyticsPlugin implements Plugin<Project> {

    static final String CRASHLYTICS_TASK_GROUP = 'Firebase Crashlytics'
    private static final String PLUGIN_ID = 'com.google.firebase.crashlytics'
    private static final String GOOGLE_SERVICES_PLUGIN_ID = 'com.google.gms.google-services'
    /**
     * The value of this project property goes through CrashlyticsLogger.Level.valueOf, so it must
     * match a level name exactly or configuration fails.
     */
    private static final String DEBUG_LOG_REDIRECT_PROPERTY = 'com.google.firebase.crashlytics.logDebug'
    private static final String SYMBOL_GENERATOR_PROPERTY = 'com.google.firebase.crashlytics.symbolGenerator'
    /**
     * A relative path in this property is resolved against the root project directory, not the
     * module directory.
     */
    private static final String BREAKPAD_BINARY_PROPERTY = 'com.google.firebase.crashlytics.breakpadBinary'
    /**
     * Only the presence of this property is checked: setting it to any value makes symbol
     * generator resolution throw.
     */
    private static final String USE_BREAKPAD_PROPERTY = 'com.google.firebase.crashlytics.useBreakpad'

    /* The project to which the plugin is applied. Null until the plugin has been applied. */
    def project
    /* Any dependencies of the Crashlytics plugin that were detected. Null before `apply` is called. */
    protected def externalPluginsState
    // When true, warnings will be completely suppressed.
    static boolean suppressWarnings = false

    /**
     * Builds the per-variant suffix for task names. For example, a variant named "freeDebug" gives
     * "FreeDebug", so the strip task lookup becomes "stripFreeDebugDebugSymbols".
     */
    static String taskAffixForVariant(Object variant) {
        return variant.name.capitalize()
    }

    @Override
    void apply(Project project) {
        // Stored first because configureBuildtools, configureUploadTask and registerNdkTasks read
        // this field rather than taking the project as a parameter.
        this.project = project
        // Logging and client info are set before the application plugin check, so they are
        // configured even in modules that never get Crashlytics tasks.
        configureBuildtools()
        /*
            Avoid trying to change anything about Android project configuration
            unless the associated plugin is found.
        */
        project.pluginManager.withPlugin('com.android.application') {
            externalPluginsState = ExternalPluginsState.deriveFrom(project)
            /* Avoid applying the plugin to Android library projects. */
            if (project.android.hasProperty('libraryVariants')) {
                // Throwing here stops configuration before any extension or task is added to the
                // project.
                throw new GradleException('Applying the Firebase Crashlytics plugin ' +
                        'to a library project is unsupported. It should only be ' +
                        'applied to the application module of your project to ' +
                        'enable automatic upload of obfuscation mapping files for ' +
                        'your application.')
            }
            // Runs when the application plugin is applied, which is before the build script body
            // is evaluated, so firebaseCrashlytics blocks in the script find their extensions
            // already present.
            configureExtension()
            /*
                Variant data is only known once project evaluation is finished,
                so task registration is postponed until then.
             */
            project.afterEvaluate {
                // The closure passed to all runs for existing variants and for any variant added
                // later, so no variant is skipped.
                project.android.applicationVariants.all { appVariant ->
                    ProjectVariantState.Provider variantStateProvider =
                            new ProjectVariantState.Provider(project, appVariant)
                    // Each variant gets its own provider, so extension values and task names never
                    // mix between variants.
                    registerCrashlyticsTasks(project, variantStateProvider)
                }
            }
        }

    }

    /**
     * Adds Crashlytics configuration extensions to the Android source set.
     */
    void configureExtension() {
        /* Allow configuration via the 'firebaseCrashlytics {}' block in various build
            types and flavors. */

        // Create 'firebaseCrashlytics {}' block in the 'defaultConfig {}'
        this.project.android.defaultConfig.extensions.create(
                CrashlyticsExtension.EXTENSION_NAME, CrashlyticsExtension, project)

        // The nested symbolGenerator extension is what resolveSymbolGeneratorProperty and
        // resolveBreakpadBinaryProperty read through symbolGeneratorExtension.
        this.project.android.defaultConfig.firebaseCrashlytics.extensions.create('symbolGenerator', CrashlyticsExtension.SymbolGenerator)

        // Create 'firebaseCrashlytics {}' block in each 'buildType {}'
        this.project.android.buildTypes.all { buildType ->
            buildType.extensions.create(CrashlyticsExtension.EXTENSION_NAME,
                    CrashlyticsExtension,
                    project)

            // Because buildTypes.all is used, build types declared later in the script also
            // receive both extensions.
            buildType.firebaseCrashlytics.extensions.create('symbolGenerator', CrashlyticsExtension.SymbolGenerator)
        }

        // Create 'firebaseCrashlytics {}' block in each 'productFlavor {}'
        this.project.android.productFlavors.all { productFlavor ->
            productFlavor.extensions.create(CrashlyticsExtension.EXTENSION_NAME,
                    CrashlyticsExtension,
                    project)

            // Product flavors follow the same pattern, so a variant can draw settings from its
            // flavor blocks as well as its build type block.
            productFlavor.firebaseCrashlytics.extensions.create('symbolGenerator', CrashlyticsExtension.SymbolGenerator)
        }
    }

    /**
     * Gives {@code buildtools} everything it needs to know about this plugin.
     */
    void configureBuildtools() {
        // Check if there is a debug log property override
        String debugOverride = project.findProperty(DEBUG_LOG_REDIRECT_PROPERTY) ?: "DEBUG"
        // With no property the level is DEBUG. An unknown name makes valueOf throw
        // IllegalArgumentException, which aborts plugin application.
        Buildtools.setLogger(new CrashlyticsGradleLogger(CrashlyticsLogger.Level.valueOf(debugOverride)))
        Buildtools.logD("Configuring ${PLUGIN_ID} for ${project.displayName}")
        // Register ourselves with Buildtools
        Package pluginPkg = getClass().getPackage()
        // The title and version come from the plugin jar's manifest. Package returns null for
        // either value when the manifest does not declare it.
        Buildtools.getInstance().setBuildtoolsClientInfo(
                pluginPkg.getImplementationTitle(), pluginPkg.getImplementationVersion())
        // Grab any warning suppression overrides
        suppressWarnings = Boolean.parseBoolean(project.findProperty('com.google.firebase.crashlytics.suppressWarnings') ?: "false")
    }

    /**
     * Registers the Crashlytics tasks for a variant.
     * @param project The Project for which tasks should be added
     * @param variantStateProvider Provider for project and variant configuration state
     */
    void registerCrashlyticsTasks(Project project,
                                  ProjectVariantState.Provider variantStateProvider) {
        // Computed once and passed to both registration paths, so mapping and NDK task names share
        // the same variant suffix.
        def taskAffix = taskAffixForVariant(variantStateProvider.providedVariant)

        StringBuilder builder = new StringBuilder(
                "Registering Crashlytics tasks for ${project.getDisplayName()}, variant ${taskAffix}: ")
        // Logs every known extension property with its resolved value for this variant, which
        // shows the merged settings a variant actually sees.
        CrashlyticsExtension.EXTENSION_PROPERTIES.each { propName ->
            builder.append("[${propName} : ${variantStateProvider.providedExtension.getProperty(propName)}] ")
        }
        Buildtools.logD(builder.toString())

        // Mapping tasks are registered before NDK tasks. The two paths share no state besides the
        // project and the provider.
        registerMappingFileTasks(taskAffix, variantStateProvider)
        registerNdkTasks(taskAffix, variantStateProvider)
    }

    /**
     * Determines whether obfuscation mapping file uploads should be enabled,
     * and if so, creates the {@link InjectMappingFileIdTask} and the
     * {@link UploadMappingFileTask}.
     *
     * @param taskAffix The string appended to the plugin id for this variant
     * @param variantStateProvider Provider for project and variant configuration state
     */
    void registerMappingFileTasks(String taskAffix,
                                  ProjectVariantState.Provider variantStateProvider) {
        boolean uploadMappingFile = false
        if (variantStateProvider.providedExtension.mappingFileUploadEnabled == null) {
            uploadMappingFile = isObfuscating(variantStateProvider)
        } else {
            uploadMappingFile = variantStateProvider.providedExtension.mappingFileUploadEnabled
        }

        def project = variantStateProvider.providedProject

        // When upload is off, the Buildtools.DUMMY_MAPPING_ID constant is injected instead of a
        // fresh ID. The injection task is therefore registered for every variant either way.
        String mappingFileId = uploadMappingFile ?
                Buildtools.getInstance().generateMappingFileId() : Buildtools.DUMMY_MAPPING_ID
        Buildtools.logD("Mapping File Upload Enabled: ${uploadMappingFile}; id: ${mappingFileId}")

        Provider injectTask =
                InjectMappingFileIdTask.registerAndConfigure(
                        project, variantStateProvider.providedVariant, mappingFileId)

        if (uploadMappingFile) {
            // The inject task provider is handed on so the upload task reads exactly the ID that
            // was injected.
            configureUploadTask(variantStateProvider, injectTask)
        }
    }

    /**
     * Resolves where the variant's mapping file comes from, registers the upload task lazily and
     * wires it to the variant's packaging tasks. If no source is found it only logs a warning.
     */
    private void configureUploadTask(ProjectVariantState.Provider variantStateProvider,
                                     TaskProvider<InjectMappingFileIdTask> injectTask) {
        def variant = variantStateProvider.providedVariant
        def taskName = UploadMappingFileTask.getTaskName(taskAffixForVariant(variant))

        Provider mappingFileProvider = null
        def internalArtifactType = null
        boolean hasInferredDependency = false

        String declaredMappingFile = variantStateProvider.providedExtension.mappingFile
        // Groovy truth skips this branch for both null and an empty string.
        if (declaredMappingFile) {
            // If we've been given a direct file reference, wrap it in a provider that always resolves to that file.
            mappingFileProvider = project.provider { project.files(project.file(declaredMappingFile)) }
         } else if (variant.metaClass.respondsTo(variant,
                 "getMappingFileProvider")) {
            // Use the variant's own mapping file provider when it offers one.
            mappingFileProvider = variant.getMappingFileProvider()
            // Marks the mapping file as coming from the variant itself. configureTaskDependencies
            // then uses dependsOn instead of finalizedBy.
            hasInferredDependency = true
        } else {
            // Otherwise fall back to the variant's final APK_MAPPING artifact.
            internalArtifactType = Class.forName('com.android.build.gradle.internal.scope.InternalArtifactType')
            // All three checks must pass: the class exists, the variant has a getFinalArtifact
            // accepting it, and the class exposes APK_MAPPING.
            if (internalArtifactType &&
                    variant.metaClass.respondsTo(variant, 'getFinalArtifact', internalArtifactType) &&
                    internalArtifactType.metaClass.getMetaProperty("APK_MAPPING")) {
                mappingFileProvider = project.provider { variant.getFinalArtifact(internalArtifactType.APK_MAPPING).get() }
                hasInferredDependency = true
            }
        }
        // Leaving here means no upload task exists for the variant, although the ID injection task
        // is still registered.
        if (!mappingFileProvider) {
            Buildtools.logW("${this.class.name} could not resolve mapping file provider", null)
            return
        }

        // Registration is lazy; the configure closure below runs only when the task is actually
        // realized.
        TaskProvider uploadMappingTaskProvider = project.tasks.register(taskName, UploadMappingFileTask)
        uploadMappingTaskProvider.configure { t ->
            t.mappingFileId.value(injectTask.flatMap { it.mappingFileId })
            t.mappingFileProvider = mappingFileProvider

            t.googleServicesResourceRoot.value(GoogleAppIdUtils.getGoogleServicesResourceRoot(project, variant))

            t.applicationId.value(variant.applicationId)
            // For example, a variant whose dirName is "free/debug" uses
            // build/crashlytics/free/debug.
            t.crashlyticsBuildDir.value(getCrashlyticsBuildDir(project, variant.dirName))
        }

        configureTaskDependencies(project, variant, uploadMappingTaskProvider, hasInferredDependency, taskName)
    }

    /**
     * Decides how the upload runs relative to packaging. The parameters are untyped and resolved
     * dynamically.
     */
    private static void configureTaskDependencies(project, variant, uploadMappingTaskProvider, hasInferredDependency, taskName) {
        // Tasks of the variant that the upload task is attached to
        def assembleTaskNames = ['assembleTask', 'bundleTask', 'bundleLibraryTask']
        // Variants that still expose a scope give access to their task container.
        if (variant.variantData.hasProperty('scope')) {
            def taskContainer = variant.variantData.scope.taskContainer

            assembleTaskNames.each {
                // Groovy subscript access on the container. A missing entry is null and that task
                // name is skipped.
                def dependent = taskContainer[it]
                if (dependent) {
                    dependent.configure {
                        if (hasInferredDependency) {
                            // With an inferred mapping file source, each packaging task waits for
                            // the upload.
                            it.dependsOn(uploadMappingTaskProvider)
                        } else {
                            /*
                             *  Finalizing by the package tasks makes the upload run after
                             *  them and ensures that 'assemble[Variant]' will run the upload.
                             */
                            it.finalizedBy(uploadMappingTaskProvider)
                        }
                    }
                }
            }
        } else {
            if (hasInferredDependency) {
                // Looks up the just-registered upload task by name as a dynamic project property
                // and passes it to the variant's register method.
                variant.register(project."${taskName}")
            } else {
                // A declared mappingFile path cannot be wired on variants without a scope, so the
                // build fails here.
                throw new GradleException("The Firebase Crashlytics mappingFile " +
                        "parameter is incompatible with the Android Gradle Plugin 4.1+\n" +
                        "and will be removed in future versions of the Firebase Crashlytics " +
                        "Gradle plugin.\n" +
                        "Please contact " +
                        "https://firebase.google.com/support/troubleshooter/contact " +
                        "if you have additional questions.", null)
            }
        }
    }

    /**
     * Determines whether native symbol uploads should be enabled, and if so,
     * creates the {@link GenerateSymbolFileTask} and the
     * {@link UploadSymbolFileTask}.
     *
     * <p>When no NDK strip task can be found, an unstripped native library
     * directory must be set in the extension.
     *
     * @param taskAffix The string appended to the plugin id for this variant
     * @param variantStateProvider Provider for project and variant configuration state
     */
    void registerNdkTasks(String taskAffix,
                          ProjectVariantState.Provider variantStateProvider) {
        // The Elvis operator turns both null and false into false. Native upload is off unless
        // explicitly enabled.
        boolean useNdk = variantStateProvider.providedExtension.nativeSymbolUploadEnabled ?: false
        Buildtools.logD("Crashlytics native symbol uploading enabled: ${useNdk}")

        // Early out if NDK uploads aren't enabled
        if (!useNdk) {
            // Returning here registers no native tasks at all for this variant.
            return
        }

        String generateSymbolsTaskName = GenerateSymbolFileTask.getTaskName(taskAffix)

        // Prefer to depend on the task that strips NDK symbols if it exists.
        TaskProvider androidNdkTask = getNdkDependencyOrNull(
                project, variantStateProvider.providedVariant, taskAffix)

        // Without a strip task there is nothing to depend on. The user must then name the
        // unstripped library directory themselves.
        if (!androidNdkTask) {
            boolean hasUnstrippedOverride = variantStateProvider.providedExtension.unstrippedNativeLibsDir != null
            if (!hasUnstrippedOverride) {
                throw new GradleException("Crashlytics could not determine unstripped " +
                        "native library directories for ${project.getDisplayName()}, " +
                        "variant ${taskAffix}. These are required for generating symbol files " +
                        "when NDK build tasks cannot be automatically inferred. Please specify " +
                        "${CrashlyticsExtension.EXT_UNSTRIPPED_NATIVE_LIBS_DIR} in the " +
                        "${CrashlyticsExtension.EXTENSION_NAME} extension.")
            } else {
                // With an override present the build continues, but no task ordering protects the
                // libraries read from that directory.
                Buildtools.logI("Crashlytics could not find NDK build tasks on " +
                        "which to depend. If the libraries found in " +
                        CrashlyticsExtension.EXT_UNSTRIPPED_NATIVE_LIBS_DIR +
                        " will be modified during this build, you may need " +
                        "to manually enforce task dependencies for " +
                        generateSymbolsTaskName)
            }
        }

        // androidNdkTask may be null here when the unstripped directory override is set.
        InjectBuildIdsTask.registerAndConfigure(
                project, variantStateProvider, androidNdkTask)

        TaskProvider generateSymbolsTaskProvider =
            GenerateSymbolFileTask.registerAndConfigure(project, variantStateProvider)

        String uploadSymbolsTaskName = UploadSymbolFileTask.getTaskName(taskAffix)

        TaskProvider uploadSymbolTask = project.tasks.register(uploadSymbolsTaskName, UploadSymbolFileTask)
        // Resolved once at registration time, so a deprecated property error surfaces during
        // configuration, not when the task runs.
        def symbolGeneratorStr = resolveSymbolGeneratorProperty(variantStateProvider)
        uploadSymbolTask.configure {
            // The symbol directory follows the generation task's output lazily through flatMap
            // rather than being fixed when this task is configured.
            symbolFileDir.value(generateSymbolsTaskProvider.flatMap { it.symbolFileOutputDir })
            googleServicesResourceRoot.value(
                GoogleAppIdUtils.getGoogleServicesResourceRoot(project, variantStateProvider.providedVariant))
            symbolGeneratorString.value(symbolGeneratorStr)
        }
    }

    /**
     * @return true if obfuscations are being used in the provided
     * variantStateProvider, either through the built-in minify task or with
     * an external tool.
     */
    private boolean isObfuscating(ProjectVariantState.Provider stateProvider) {
        // The external plugin flag is checked first. Because of short-circuiting,
        // stateProvider.get() runs only when that flag is false.
        return externalPluginsState.dexguardPresent ||
                stateProvider.get().agpObfuscationEnabled
    }

    /**
     * @return the intermediate directory where Crashlytics generates mapping
     * file IDs, generated resources, and other build artifacts.
     */
    public static DirectoryProperty getCrashlyticsBuildDir(
            project, variantDir) {
        // For example, a variantDir of "free/debug" gives <buildDir>/crashlytics/free/debug. The
        // directory is derived lazily from buildDirectory.
        Provider generatedResRoot = project.layout.buildDirectory.dir(
                'crashlytics' + File.separator + variantDir)
        // Each call creates a new DirectoryProperty, so callers never share or mutate one
        // another's value.
        return project.objects.directoryProperty().value(generatedResRoot)
    }

    /**
     * Tries to find the task that strips debug symbols from
     * native binaries for the current variant.
     *
     * @param project The Project for which to check
     * @param variant The variant for which to check
     * @param taskAffix The task suffix used to identify this variant
     * @return the variant's strip task, or null if the variant has no
     * external native build
     */
    public static TaskProvider getNdkDependencyOrNull(Project project,
                                                      Object variant,
                                                      Object taskAffix) {
        // Groovy's [0] on an empty list yields null, so a variant with no external native build
        // providers takes this branch.
        if (!variant.externalNativeBuildProviders[0]) {
            Buildtools.logD("No ExternalNativeBuildTasks found for project " +
                    "${project.getDisplayName()}, variant ${taskAffix}")
            return null
        }
        // For example, an affix of "Release" first tries "stripReleaseDebugSymbols".
        def taskName = "strip${taskAffix}DebugSymbols"

        def task = null
        try {
            task = project.getTasks().named(taskName)
        } catch (UnknownTaskException ignored) {
            // Fall back on the older strip task name.
            taskName = "transformNativeLibsWithStripDebugSymbolFor${taskAffix}"
            // If this older name is also missing, named throws UnknownTaskException, which is not
            // caught and fails configuration.
            task = project.getTasks().named(taskName)
        }
        Buildtools.logD("Found strip debug symbols task for project " +
                "${project.getDisplayName()}, variant ${taskAffix}: '${taskName}'")

        return task
    }

    /**
     * @return the generator type that should be used for symbol generation. This property can come
     * from properties or extensions and falls back to the default generator if none is specified.
     */
    @Nonnull
    public static String
    resolveSymbolGeneratorProperty(ProjectVariantState.Provider variantStateProvider) {
        // Presence alone triggers the error, even if the property is set to false.
        if (variantStateProvider.providedProject.hasProperty(USE_BREAKPAD_PROPERTY)) {
            throw new IllegalArgumentException("${USE_BREAKPAD_PROPERTY} is deprecated; " +
                    "use ${SYMBOL_GENERATOR_PROPERTY}=breakpad instead.")
        }
        // Prefer a symbol generator set through project properties
        String symbolGenType = variantStateProvider.providedProject.findProperty(SYMBOL_GENERATOR_PROPERTY)
        // Groovy truth sends an empty property value on to the extension check.
        if (symbolGenType) {
            Buildtools.logD("Resolved symbol generator via properties: ${symbolGenType}")
            return symbolGenType
        }
        // Otherwise, use what's been set in the extension
        symbolGenType = variantStateProvider.providedExtension.symbolGeneratorExtension?.symbolGeneratorType
        // The extension is used only when no project property supplied a generator.
        if (symbolGenType) {
            Buildtools.logD("Resolved symbol generator via extension: ${symbolGenType}")
            return symbolGenType
        }
        // With neither source set, the Buildtools default generator name is returned, so the
        // result is never null.
        return CrashlyticsOptions.SYMBOL_GENERATOR_DEFAULT
    }

    /**
     * Retrieves the complete path of the breakpad_binary property
     *
     * @return file property indicating breakpad binary location
     */
    public static RegularFileProperty
    resolveBreakpadBinaryProperty(ProjectVariantState.Provider provider) {
        // The returned property stays unset when neither a project property nor the extension
        // supplies a binary.
        RegularFileProperty toReturn = provider.providedProject.objects.fileProperty()

        def prop = provider.providedProject.findProperty(
                BREAKPAD_BINARY_PROPERTY)
        if (prop) {
            // Prefer a path set through project properties
            Buildtools.logD("Resolving breakpad binary via properties: ${prop}")
            File binFile = new File(prop.toString())
            if (!binFile.isAbsolute()) {
                // For example, "tools/dump_syms" resolves under the root project directory. An
                // absolute path is used as given.
                binFile = new File(provider.providedProject.rootDir, prop.toString())
            }
            toReturn.set(binFile)
        } else if (provider.providedExtension.symbolGeneratorExtension?.breakpadBinary) {
            // Fall back to the binary that may have been set through the extension
            File binFile = provider.providedExtension.symbolGeneratorExtension.breakpadBinary
            Buildtools.logD("Resolving breakpad binary via extension: ${binFile}")
            // The extension's File is set as is; no relative-path resolution happens on this path.
            toReturn.set(binFile)
        }

        return toReturn
    }
}
