/*
 * Writes every jar and folder input of a legacy transform invocation to the location its output
 * provider gives, passing each class file that no exclude pattern matches through one
 * ClassInstrumenter and copying everything else byte for byte. doIt is the entry point: a full run
 * clears all outputs and treats every input as added, while an incremental run acts only on the
 * statuses the invocation reports. rewriteJar serves both this class and the example runner.
 */
package com.conviva.sdk.plugin

import com.android.build.api.transform.Format
import com.android.build.api.transform.Status
import com.conviva.sdk.plugin.asm.ClassInstrumenter
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * The legacy transform's main logic: every input is written to its output location, and each class
 * that no exclude pattern matches is rewritten on the way. A full run starts from empty outputs; an
 * incremental one writes only what changed.
 */
class ConvivaTransformImpl(private val config: TransformConfig, hasFirebasePerf: Boolean) {
    private val invocation = config.transformInvocation
    private val outputProvider = invocation.outputProvider

    /**
     * Frames are computed against the boot classpath and every input, so that the app's and its
     * libraries' types resolve.
     */
    private val instrumenter = ClassInstrumenter(
        InstrumentationConfig(
            (config.bootClasspath + (invocation.inputs + invocation.referencedInputs)
                .flatMap { it.jarInputs + it.directoryInputs }.map { it.file })
                .map { it.toURI().toURL() },
            config.pluginConfig,
            hasFirebasePerf
        )
    )

    /**
     * use closes the instrumenter when doIt returns or throws, so one instance serves one run.
     */
    fun doIt() = instrumenter.use {
        // Clearing first keeps a full run from leaving outputs of inputs that no longer exist.
        if (!invocation.isIncremental) outputProvider.deleteAll()
        for (input in invocation.inputs) {
            for (jar in input.jarInputs) {
                val output = outputProvider.getContentLocation(jar.name, jar.contentTypes, jar.scopes, Format.JAR)
                // A full run ignores the jar's status and rewrites it as if added; NOTCHANGED
                // keeps the earlier output, REMOVED deletes it, and ADDED or CHANGED rewrites the
                // whole jar.
                when (if (invocation.isIncremental) jar.status else Status.ADDED) {
                    Status.NOTCHANGED -> {}
                    Status.REMOVED -> output.delete()
                    else -> rewriteJar(jar.file, output, ::transform)
                }
            }
            for (dir in input.directoryInputs) {
                val output = outputProvider.getContentLocation(dir.name, dir.contentTypes, dir.scopes, Format.DIRECTORY)
                // An incremental run visits only changedFiles, while a full run lists every file
                // under the folder as ADDED.
                val changes = if (invocation.isIncremental) dir.changedFiles
                else dir.file.walk().filter { it.isFile }.associateWith { Status.ADDED }
                for ((file, status) in changes) {
                    // A '/'-separated path such as com/example/app/Network.class, the form the
                    // exclude patterns match, and the layout the output keeps.
                    val path = file.relativeTo(dir.file).invariantSeparatorsPath
                    val target = File(output, path)
                    when (status) {
                        Status.NOTCHANGED -> {}
                        Status.REMOVED -> target.delete()
                        else -> {
                            // A new package's folders may not exist yet in the output.
                            target.parentFile.mkdirs()
                            target.writeBytes(transform(path, file.readBytes()))
                        }
                    }
                }
            }
        }
    }

    /**
     * Only .class paths can be instrumented; resources such as res/raw.txt and excluded classes
     * keep their bytes.
     */
    private fun transform(path: String, bytes: ByteArray): ByteArray =
        if (path.endsWith(".class") && config.excludePatterns.none { it.matches(path) }) instrumenter.instrument(bytes)
        else bytes
}

/** Writes each entry of the input jar to the output jar, through `rewrite(entry path, bytes)`. */
internal fun rewriteJar(input: File, output: File, rewrite: (String, ByteArray) -> ByteArray) {
    // Entries are copied in the input's order under their names only, since each ZipEntry is made
    // anew; directory entries get no data, and an existing output jar is overwritten.
    output.parentFile.mkdirs()
    ZipFile(input).use { zip ->
        ZipOutputStream(output.outputStream()).use { out ->
            for (entry in zip.entries()) {
                out.putNextEntry(ZipEntry(entry.name))
                if (!entry.isDirectory) out.write(rewrite(entry.name, zip.getInputStream(entry).readBytes()))
                out.closeEntry()
            }
        }
    }
}
