/*
 * Gives tests the sample app's compiled classes, writes them into folders or jars as inputs, and
 * loads rewritten output through a URLClassLoader. The two assert methods run the loaded classes
 * by reflection and compare what the tracker classes recorded.
 */
package com.conviva.sdk.plugin

import android.view.View
import com.conviva.instrumentation.tracker.OkHttp3Instrumentation
import com.conviva.instrumentation.tracker.UrlConnectionInstrumentation
import com.conviva.instrumentation.tracker.ViewInstrumentation
import java.io.File
import java.io.InputStream
import java.net.URL
import java.net.URLClassLoader
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.mockito.Mockito.mock

/** The sample app under example/app, as the build compiled it, and checks of its rewritten classes. */
object SampleApp {
    /**
     * Resolved against the working directory, so tests must run where target/example-classes
     * exists.
     */
    private val classes = File("target/example-classes")

    fun bytes(path: String) = File(classes, path).readBytes()

    fun folder(dir: File, files: Map<String, ByteArray>) = dir.apply {
        files.forEach { (path, bytes) -> File(this, path).apply { parentFile.mkdirs() }.writeBytes(bytes) }
    }

    /**
     * Entries are written in map order; closing the stream in use finishes the jar.
     */
    fun jar(file: File, files: Map<String, ByteArray>) = file.apply {
        ZipOutputStream(outputStream()).use { out ->
            files.forEach { (path, bytes) -> out.putNextEntry(ZipEntry(path)); out.write(bytes) }
        }
    }

    /**
     * The test's own loader is the parent, so the tracker classes the rewritten code calls are the
     * same ones whose lists these checks read.
     */
    fun loader(vararg roots: File) = URLClassLoader(roots.map { it.toURI().toURL() }.toTypedArray(), javaClass.classLoader)

    /** Clicks the listener class and both lambda listeners: each view reaches the tracker, and each listener's code runs. */
    fun assertClicksTracked(loader: ClassLoader) {
        // The tracker's lists are static and shared by every test, so each check clears them
        // first.
        ViewInstrumentation.clicked.clear()
        val handler = loader.loadClass("com.example.app.ClickHandler").getConstructor().newInstance()
        val screen = loader.loadClass("com.example.app.Screen").getConstructor().newInstance()
        // Each listener is paired with the object whose clicked field it sets; listener(7L) also
        // sets clickedId.
        val listeners = listOf(
            handler to handler,
            screen to screen.javaClass.getMethod("listener").invoke(screen),
            screen to screen.javaClass.getMethod("listener", Long::class.java).invoke(screen, 7L)
        )
        val views = listeners.map { (owner, listener) ->
            mock(View::class.java).also { view ->
                (listener as View.OnClickListener).onClick(view)
                // The listener's own code still runs after rewriting.
                assertSame(view, owner.javaClass.getField("clicked").get(owner))
            }
        }
        assertEquals(7L, screen.javaClass.getField("clickedId").get(screen))
        // The tracker saw the three views in click order, one per click.
        assertEquals(views, ViewInstrumentation.clicked)
    }

    /** Calls the network methods on a file: URL: each goes through its hook, and the URL's content comes back. */
    fun assertNetworkHooked(loader: ClassLoader, dir: File) {
        UrlConnectionInstrumentation.received.clear()
        OkHttp3Instrumentation.received.clear()
        // A file: URL lets openStream and getContent work with no network.
        val url = File(dir, "served.txt").apply { writeText("served") }.toURI().toURL()
        val network = loader.loadClass("com.example.app.Network")
        fun call(name: String) = network.getMethod(name, URL::class.java).invoke(null, url)
        assertArrayEquals("served".toByteArray(), call("read") as ByteArray)
        assertArrayEquals("served".toByteArray(), (call("content") as InputStream).use { it.readBytes() })
        val connection = call("connect")
        // read and content each record the URL, and connect records the connection it returns, in
        // call order.
        assertEquals(listOf(url, url, connection), UrlConnectionInstrumentation.received)
        // The client that client() returns is the one the hook recorded.
        assertEquals(listOf(network.getMethod("client").invoke(null)), OkHttp3Instrumentation.received)
    }
}
