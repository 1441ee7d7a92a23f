/*
 * Drives the legacy plugin id through AndroidBuild with a mocked app extension. It checks what the
 * plugin registers and that applying it fails on a library or with no android extension, then runs
 * the transform over a folder and a jar of sample classes, in a full and in an incremental run.
 * Each run's report maps class paths to whether their code changed, and the rewritten output is
 * loaded to check that clicks and network calls reach the tracker.
 */
@file:Suppress("DEPRECATION")

package com.conviva.sdk.plugin

import com.android.build.api.transform.QualifiedContent.DefaultContentType
import com.android.build.api.transform.QualifiedContent.Scope
import com.conviva.sdk.plugin.example.AndroidBuild
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ConvivaPluginLegacyTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val legacy = "com.conviva.sdk.plugin.legacy"
    private val clickHandler = "com/example/app/ClickHandler.class"
    private val network = "com/example/app/Network.class"
    private val screen = "com/example/app/Screen.class"
    /**
     * ClickHandler and Network go into the folder input and Screen into the jar, so both kinds of
     * input carry classes to rewrite.
     */
    private val app = listOf(clickHandler, network).associateWith(SampleApp::bytes)
    private val lib = mapOf(screen to SampleApp.bytes(screen))

    @Test
    fun `applying to an app registers the incremental transform, and elsewhere fails`() {
        val build = AndroidBuild(legacy)
        val transform = build.transform
        assertEquals("ConvivaTransform", transform.name)
        assertEquals(setOf(DefaultContentType.CLASSES), transform.inputTypes)
        assertEquals(setOf(Scope.PROJECT, Scope.SUB_PROJECTS, Scope.EXTERNAL_LIBRARIES), transform.scopes)
        assertTrue(transform.isIncremental)
        assertNotNull(build.project.extensions.findByType(ConvivaExtension::class.java))
        // Both failures come from applying the plugin; the innermost cause holds the message
        // because the failure arrives wrapped.
        for (android in listOf("library", "none")) {
            val failure = assertThrows(Exception::class.java) { AndroidBuild(legacy, android = android) }
            assertEquals(
                "com.conviva.sdk.plugin.ConvivaPluginLegacy plugin may only be applied to Android app projects",
                generateSequence<Throwable>(failure) { it.cause }.last().message
            )
        }
    }

    @Test
    fun `a full run rewrites a folder's and a jar's classes that no pattern excludes`() {
        val excluded = "com/conviva/instrumentation/Listener.class"
        // The excluded path holds ClickHandler's bytes under a path an exclude pattern matches,
        // since it is expected unchanged; res/raw.txt checks that non-class files are copied as
        // they are.
        val folder = SampleApp.folder(tmp.newFolder(), app + (excluded to app.getValue(clickHandler)) + ("res/raw.txt" to byteArrayOf(1, 2)))
        val inputs = listOf(folder, SampleApp.jar(tmp.newFile("lib.jar"), lib))
        val out = tmp.newFolder()
        val build = AndroidBuild(legacy)
        // Jar classes are keyed name.jar!path by AndroidBuild.run.
        val expected = mapOf(clickHandler to true, network to true, excluded to false, "lib.jar!$screen" to true)
        assertEquals(expected, build.run(inputs, out))
        assertArrayEquals(byteArrayOf(1, 2), File(out, "res/raw.txt").readBytes())
        // The loader reads the output folder and the rewritten jar, so the checks run the
        // rewritten classes.
        val loader = SampleApp.loader(out, File(out, "lib.jar"))
        SampleApp.assertClicksTracked(loader)
        SampleApp.assertNetworkHooked(loader, tmp.root)

        // The extension is changed on the same project between runs, so the next run sees it:
        // Network comes out unchanged while the others are still rewritten.
        build.project.extensions.getByType(ConvivaExtension::class.java).networkTracking = false
        assertEquals(expected + (network to false), build.run(inputs, out))
    }

    @Test
    fun `an incremental run writes what changed and deletes what was removed`() {
        val folder = SampleApp.folder(tmp.newFolder(), app)
        val jar = SampleApp.jar(tmp.newFile("lib.jar"), lib)
        val removed = SampleApp.jar(tmp.newFile("removed.jar"), lib)
        val out = tmp.newFolder()
        val build = AndroidBuild(legacy)
        // The first, full run writes the .inputs snapshot that the incremental run compares
        // against.
        build.run(listOf(folder, jar, removed), out)
        val old = 1_000_000L
        // Outputs get an old time, so a rewrite shows as a new time while untouched files keep the
        // old one.
        listOf(clickHandler, network, "lib.jar").forEach { File(out, it).setLastModified(old) }
        // A future time differs from the snapshot, so only ClickHandler is CHANGED.
        File(folder, clickHandler).setLastModified(System.currentTimeMillis() + 10_000)

        // removed.jar is left out of the inputs but is still in the snapshot, so the transform is
        // told REMOVED and deletes its output.
        val report = build.run(listOf(folder, jar), out, incremental = true)
        assertFalse(File(out, "removed.jar").exists())
        assertNotEquals(old, File(out, clickHandler).lastModified())
        assertTrue(report.getValue(clickHandler))
        assertEquals(old, File(out, network).lastModified())
        assertEquals(old, File(out, "lib.jar").lastModified())
    }
}
