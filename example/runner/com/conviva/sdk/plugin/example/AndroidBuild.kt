/*
 * The Android build's part, so that the plugin runs here without a Gradle build or an Android SDK:
 * a ProjectBuilder project with a stand-in `androidComponents` or `android` extension, the plugin
 * applied by id, the `conviva` options set as a build script's block would, and then what the
 * Android Gradle Plugin does with what the plugin registered. Arguments:
 *   <plugin id> <input folder or jar>... <output folder> [option=value]... [android=app|library|none] [--incremental]
 */
@file:Suppress("UNCHECKED_CAST", "DEPRECATION", "OVERRIDE_DEPRECATION")

package com.conviva.sdk.plugin.example

import android.view.View
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Instrumentation
import com.android.build.api.variant.Variant
import com.android.build.api.variant.VariantSelector
import com.android.build.gradle.AppExtension
import com.android.build.gradle.LibraryExtension
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder
import com.conviva.sdk.plugin.ConvivaExtension
import com.conviva.sdk.plugin.rewriteJar
import com.conviva.sdk.plugin.asm.InspectorParams
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.reflect.Proxy
import java.util.Properties
import java.util.zip.ZipFile
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.util.TraceClassVisitor

/**
 * The id that takes the androidComponents variant path; AndroidBuild and the tests treat any other
 * id as the legacy transform plugin.
 */
const val PLUGIN_ID = "com.conviva.sdk.plugin"

/**
 * Everything up to applying the plugin and setting options happens in the constructor, and run may
 * then be called more than once on the same project. android is read only for a legacy id: app or
 * library picks which Mockito mock is registered as android, and none registers nothing.
 */
class AndroidBuild(private val pluginId: String, options: Map<String, String> = emptyMap(), android: String = "app") {
    val project: Project = ProjectBuilder.builder().build()

    // What the plugin hands to the stand-in variant API.
    var onVariants: ((Variant) -> Unit)? = null
    /**
     * A real Gradle SetProperty, so whatever the plugin adds through getExcludes lands here, and
     * instrument reads it after the variant callback.
     */
    val excludes = project.objects.setProperty(String::class.java)
    /**
     * instrument needs the callback to have called transformClassesWith, which sets this, scope
     * and parametersBlock together.
     */
    var factoryClass: Class<*>? = null
    var scope: InstrumentationScope? = null
    var parametersBlock: ((InspectorParams) -> Unit)? = null
    var framesMode: FramesComputationMode? = null

    init {
        if (pluginId == PLUGIN_ID) {
            // Every VariantSelector method answers the selector itself, so any chain of selector
            // calls ends in a selector.
            val selector = standIn<VariantSelector> { proxy, _, _ -> proxy }
            // Every androidComponents method answers that selector; only onVariants is recorded,
            // keeping its second argument, the callback, which instrument calls later.
            project.extensions.add(AndroidComponentsExtension::class.java, "androidComponents",
                standIn<AndroidComponentsExtension<*, *, *>> { _, name, args ->
                    if (name == "onVariants") onVariants = args[1] as (Variant) -> Unit
                    selector
                })
        } else if (android != "none") {
            // The legacy id gets a Mockito mock, whose registerTransform calls are recorded for
            // the transform property to find.
            val extension = mock(if (android == "app") AppExtension::class.java else LibraryExtension::class.java)
            // bootClasspath answers the jar or folder that android.view.View was loaded from, so
            // the plugin's boot classpath holds the Android classes.
            doReturn(listOf(File(View::class.java.protectionDomain.codeSource.location.toURI()))).`when`(extension).bootClasspath
            project.extensions.add("android", extension)
        }
        // Applying by id runs the plugin's apply now; the legacy plugin on a library, or with no
        // android extension, throws here, wrapped in other exceptions.
        project.pluginManager.apply(pluginId)
        val conviva = project.extensions.getByType(ConvivaExtension::class.java)
        for ((name, value) in options) {
            val setter = conviva.javaClass.methods.first { it.name == "set" + name.replaceFirstChar(Char::uppercase) }
            // Only a primitive boolean parameter gets toBoolean, where any text but true, in any
            // case, is false; every other setter gets a list.
            setter.invoke(conviva, if (setter.parameterTypes[0] == Boolean::class.javaPrimitiveType) value.toBoolean() else ArrayList(value.split(',')))
        }
    }

    /** The transform that the legacy plugin handed to `android.registerTransform`. */
    val transform: Transform by lazy {
        // Finds the first registerTransform call recorded on the android mock. For the main id
        // there is no android extension and getByName throws, so only the legacy path reads this.
        mockingDetails(project.extensions.getByName("android")).invocations
            .first { it.method.name == "registerTransform" }.arguments[0] as Transform
    }

    /**
     * Runs the plugin's work over the inputs into the output folder, and gives each class now in
     * the output (a jar's as `name.jar!path`) and whether its code differs from the input's.
     */
    fun run(inputs: List<File>, output: File, incremental: Boolean = false): Map<String, Boolean> {
        // The plugin's work runs first; the report is then built from the inputs and the output as
        // they are afterwards.
        if (pluginId == PLUGIN_ID) instrument(inputs, output) else transform(inputs, output, incremental)
        // Keyed as classes() keys them, which lines up with the output's keys because both paths
        // keep relative paths and jar file names.
        val before = inputs.flatMap { classes(it).toList() }.toMap()
        // A class with no input under the same key counts as changed, since null differs from any
        // text; otherwise both sides are compared as frameless text, so a class the visitor left
        // alone maps to false. The .inputs snapshot is never a key, as classes() keeps only .class
        // files and jars.
        return classes(output).mapValues { (path, bytes) -> before[path]?.let(::code) != code(bytes) }
    }

    /** After evaluation: the variant callback, then each class that no exclude matches through the factory. */
    private fun instrument(inputs: List<File>, output: File) {
        // Records what the variant callback registers; getExcludes hands out the live excludes
        // property and any other call answers null.
        val instrumentation = standIn<Instrumentation> { _, name, args ->
            when (name) {
                "getExcludes" -> excludes
                "setAsmFramesComputationMode" -> { framesMode = args[0] as FramesComputationMode }
                "transformClassesWith" -> {
                    factoryClass = args[0] as Class<*>
                    scope = args[1] as InstrumentationScope
                    parametersBlock = args[2] as (InspectorParams) -> Unit
                }
                else -> null
            }
        }
        // Every method of the Variant proxy answers the same Instrumentation proxy, whichever
        // getter the plugin uses; !! throws NullPointerException if the plugin never called
        // onVariants.
        onVariants!!(standIn { _, _, _ -> instrumentation })
        // The parameters and the factory come from the project's ObjectFactory, and the block
        // fills the parameters before the factory sees any class.
        val parameters = project.objects.newInstance(InspectorParams::class.java)
        parametersBlock!!(parameters)
        val factory = project.objects.newInstance(factoryClass as Class<com.android.build.api.instrumentation.AsmClassVisitorFactory<InspectorParams>>)
        factory.parameters.set(parameters)
        val globs = excludes.get().map { glob ->
            Regex(glob.split("**").joinToString(".*") { part -> part.split("*").joinToString("[^/]*") { Regex.escape(it) } })
        }
        // The output is cleared first, so every run on this path is a full one, whatever
        // incremental says.
        output.deleteRecursively()
        for (input in inputs) copy(input, output) { path, bytes ->
            val classData = standIn<ClassData> { _, _, _ -> path.removeSuffix(".class").replace('/', '.') }
            // Non-class files and excluded classes pass through before isInstrumentable is asked,
            // thanks to short-circuiting; a class the factory refuses also keeps its bytes.
            if (!path.endsWith(".class") || globs.any { it.matches(path) } || !factory.isInstrumentable(classData)) bytes
            else {
                // COMPUTE_MAXS recomputes stack and local sizes only; the frames mode the plugin
                // asked for is recorded above, not given to this writer.
                val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
                // Every ClassContext method answers classData, so the visitor's current class data
                // is this class.
                val visitor: ClassVisitor = factory.createClassVisitor(standIn<ClassContext> { _, _, _ -> classData }, writer)
                // Flags 0 keep frames and debug information as read, so the visitor gets the whole
                // class.
                ClassReader(bytes).accept(visitor, 0)
                writer.toByteArray()
            }
        }
    }

    /**
     * Calls the registered transform. An incremental run compares the inputs with the last run's
     * (kept in the output as `.inputs`) and hands the transform their statuses.
     */
    private fun transform(inputs: List<File>, output: File, incremental: Boolean) {
        // Maps each input file's absolute path to its last-modified time, and lives inside the
        // output folder.
        val snapshot = File(output, ".inputs")
        // Without an earlier snapshot, e.g. on a fresh output, the run is a full one even when
        // incremental was asked for.
        val isIncremental = incremental && snapshot.isFile
        val before = Properties().apply { if (isIncremental) snapshot.reader().use(::load) }
        val now = Properties()
        // Absolute paths keep snapshot keys and the startsWith tests below in one form, whatever
        // the working directory.
        val roots = inputs.map { it.absoluteFile }
        for (root in roots) {
            // Records both folders' files and jar inputs themselves, since walk on a plain file
            // yields just that file.
            root.walk().filter { it.isFile }.forEach { now[it.path] = it.lastModified().toString() }
        }
        // ADDED when there is no earlier time, NOTCHANGED when the time matches, CHANGED
        // otherwise; e.g. 1000 before and 2000 now gives CHANGED. Only times are compared, never
        // contents.
        fun status(file: File) = when (before[file.path]) {
            null -> Status.ADDED
            now[file.path] -> Status.NOTCHANGED
            else -> Status.CHANGED
        }
        // Paths in the last snapshot that are gone now, such as a jar dropped from the inputs.
        val removed = before.keys.map { File(it as String) }.filterNot { now.containsKey(it.path) }
        val folders = roots.filter { it.isDirectory }
        // Each jar root gets its own status, and a removed path under no folder input is taken as
        // a removed jar, so doIt deletes that jar's output.
        val jars = roots.filter { it.isFile }.map { Input(it, status(it)) } +
            removed.filter { file -> folders.none { file.startsWith(it) } }.map { Input(it, Status.REMOVED) }
        // A folder's changes are its files' statuses plus its removed files, with NOTCHANGED left
        // out; the folder itself always says CHANGED, and doIt reads only the changed files for a
        // folder.
        val directories = folders.map { folder ->
            val changes = now.keys.map { File(it as String) }.filter { it.startsWith(folder) }.associateWith(::status) +
                removed.filter { it.startsWith(folder) }.associateWith { Status.REMOVED }
            Input(folder, Status.CHANGED, changes.filterValues { it != Status.NOTCHANGED })
        }
        val outputProvider = object : TransformOutputProvider {
            override fun deleteAll() {
                output.deleteRecursively()
            }

            // A jar goes to a file of the jar's name in the output, while every folder input
            // shares the output folder itself, so their files merge by relative path.
            override fun getContentLocation(
                name: String, types: MutableSet<QualifiedContent.ContentType>,
                scopes: MutableSet<in QualifiedContent.Scope>, format: Format
            ) = if (format == Format.JAR) File(output, name) else output
        }
        // Every Context method answers null; the one TransformInput proxy answers the jars for
        // getJarInputs and the folders for any other method, getDirectoryInputs included.
        val invocation = TransformInvocationBuilder(standIn<Context> { _, _, _ -> null })
            .addInputs(listOf(standIn<TransformInput> { _, name, _ -> if (name == "getJarInputs") jars else directories }))
            .addOutputProvider(outputProvider)
            .setIncrementalMode(isIncremental)
            .build()
        // Runs the transform the legacy plugin registered; in incremental mode the statuses above
        // decide what it writes or deletes.
        transform.transform(invocation)
        output.mkdirs()
        // Written after the transform because a full run's deleteAll removes the output folder and
        // the old snapshot with it; mkdirs covers an output that nothing recreated.
        snapshot.writer().use { now.store(it, null) }
    }

    /** A jar or a folder input, with the transform's content types and scopes. */
    private inner class Input(
        private val location: File,
        private val jarStatus: Status,
        private val changes: Map<File, Status> = emptyMap()
    ) : JarInput, DirectoryInput {
        /**
         * Taken from the file, so a jar's output keeps the jar's file name and matches the
         * name.jar! keys.
         */
        override fun getName(): String = location.name
        override fun getFile() = location
        /**
         * The content types and scopes are the registered transform's own, read through the lazy
         * transform property.
         */
        override fun getContentTypes(): MutableSet<QualifiedContent.ContentType> = transform.inputTypes
        override fun getScopes(): MutableSet<in QualifiedContent.Scope> = transform.scopes
        /**
         * Meaningful for jars; a folder always says CHANGED and its file map carries the real
         * statuses.
         */
        override fun getStatus() = jarStatus
        override fun getChangedFiles() = changes
    }
}

/** Writes a folder's files to the same paths under output, and a jar's entries to a jar of the same name there. */
private fun copy(input: File, output: File, rewrite: (String, ByteArray) -> ByteArray) {
    // Made even when there is nothing to copy, so the output folder always exists afterwards.
    output.mkdirs()
    if (input.isDirectory) input.walk().filter { it.isFile }.forEach {
        // Separated by '/' on every platform, like the exclude globs and the class keys.
        val path = it.relativeTo(input).invariantSeparatorsPath
        // Parent folders are made per file, since walk yields files in nested packages.
        File(output, path).apply { parentFile.mkdirs() }.writeBytes(rewrite(path, it.readBytes()))
    } else rewriteJar(input, File(output, input.name), rewrite)
}

/** The classes of a jar (keyed `name.jar!path`) or of a folder and the jars directly in it. */
private fun classes(root: File): Map<String, ByteArray> =
    if (root.isFile) ZipFile(root).use { zip ->
        zip.entries().asSequence().filter { it.name.endsWith(".class") }
            .associate { "${root.name}!${it.name}" to zip.getInputStream(it).readBytes() }
    }
    else root.walk().filter { it.name.endsWith(".class") }.associate { it.relativeTo(root).invariantSeparatorsPath to it.readBytes() } +
        root.listFiles { file -> file.name.endsWith(".jar") }.orEmpty().flatMap { classes(it).toList() }

/** A class as text, frames left out, since writers may compute them anew. */
private fun code(bytes: ByteArray) =
    StringWriter().also { ClassReader(bytes).accept(TraceClassVisitor(PrintWriter(it)), ClassReader.SKIP_FRAMES) }.toString()

/** A java.lang.reflect.Proxy for an interface of the Android build: `answer(proxy, method name, arguments)`. */
private inline fun <reified T> standIn(crossinline answer: (Any, String, Array<Any?>) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
        when (method.name) {
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args[0]
            "toString" -> T::class.java.simpleName
            else -> answer(proxy, method.name, args ?: emptyArray())
        }
    } as T

/**
 * Arguments containing = are options and the rest are paths, so a path with = in it is read as an
 * option; the last path is the output and the others are inputs, e.g. <id> in.jar out
 * clickTracking=false.
 */
fun main(args: Array<String>) {
    val (options, paths) = args.drop(1).partition { '=' in it }
    val settings = options.associate { it.substringBefore('=') to it.substringAfter('=') }
    val build = try {
        // android is taken out of the options, defaulting to app, so it never reaches a setter.
        AndroidBuild(args[0], settings - "android", settings["android"] ?: "app")
    } catch (e: Exception) {
        // Prints the innermost cause's message, since a failing plugin apply arrives wrapped, then
        // exits with status 1.
        println(generateSequence<Throwable>(e) { it.cause }.last().message)
        exitProcess(1)
    }
    val files = paths.filter { it != "--incremental" }.map(::File)
    // --incremental anywhere after the id turns it on, and each output class is printed with
    // whether its code changed.
    build.run(files.dropLast(1), files.last(), "--incremental" in paths).forEach { (path, changed) ->
        println("$path: ${if (changed) "instrumented" else "unchanged"}")
    }
}
