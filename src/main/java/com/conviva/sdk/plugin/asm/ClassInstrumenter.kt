/*
 * Rewrites one class file through InstrumentationVisitor and returns the new bytes; the class
 * loader over the runtime classpath stays open until close().
 */
package com.conviva.sdk.plugin.asm

import com.conviva.sdk.plugin.InstrumentationConfig
import java.io.Closeable
import java.net.URLClassLoader
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter

/**
 * Instruments class bytecode, resolving classes for frame computation from the runtime classpath.
 */
class ClassInstrumenter(private val config: InstrumentationConfig) : Closeable {
  private val cl = URLClassLoader(config.runtimeClasspath.toTypedArray())

  fun instrument(input: ByteArray): ByteArray {
    val reader = ClassReader(input)
    // COMPUTE_FRAMES asks this loader for common superclasses, so app and library classes must
    // resolve here.
    val writer = object: ClassWriter(ClassWriter.COMPUTE_FRAMES or ClassWriter.COMPUTE_MAXS) {
      override fun getClassLoader(): ClassLoader {
        return cl
      }
    }

    val instrumentationVisitor = InstrumentationVisitor(writer, config)
    // Input frames are skipped because the writer recomputes them.
    reader.accept(instrumentationVisitor, ClassReader.SKIP_FRAMES)

    return writer.toByteArray()
  }

  override fun close() = cl.close()
}
