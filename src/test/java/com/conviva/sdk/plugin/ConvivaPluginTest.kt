/*
 * Drives the main plugin id through AndroidBuild's proxied variant API. It checks what the variant
 * callback registers, instruments the three sample classes from a folder, and loads the result to
 * check that clicks and network calls reach the tracker. It also checks how options change which
 * classes get rewritten. Each instrument or AndroidBuild call uses a new project, so options never
 * carry over.
 */
package com.conviva.sdk.plugin

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.conviva.sdk.plugin.asm.AsmConstants
import com.conviva.sdk.plugin.asm.InspectorParams
import com.conviva.sdk.plugin.asm.LambdaClassInspectorFactory
import com.conviva.sdk.plugin.asm.Method
import com.conviva.sdk.plugin.example.AndroidBuild
import com.conviva.sdk.plugin.example.PLUGIN_ID
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ConvivaPluginTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * All three sample classes, keyed by path as the run reports key them.
     */
    private val app = listOf("ClickHandler", "Network", "Screen").associate {
        "com/example/app/$it.class" to SampleApp.bytes("com/example/app/$it.class")
    }

    private fun instrument(options: Map<String, String> = emptyMap()): File {
        val out = tmp.newFolder()
        AndroidBuild(PLUGIN_ID, options).run(listOf(SampleApp.folder(tmp.newFolder(), app)), out)
        return out
    }

    @Test
    fun `a variant gets the default excludes, the factory with its parameters and the frames mode`() {
        val build = AndroidBuild(PLUGIN_ID)
        // Read before the run, because the parameters must point back at this same extension
        // object.
        val conviva = build.project.extensions.getByName("conviva")
        build.run(listOf(SampleApp.folder(tmp.newFolder(), app)), tmp.newFolder())
        assertEquals(ConvivaPlugin.DEFAULT_EXCLUDES.toSet(), build.excludes.get())
        assertEquals(LambdaClassInspectorFactory::class.java, build.factoryClass)
        assertEquals(InstrumentationScope.ALL, build.scope)
        assertEquals(FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES, build.framesMode)
        // The registered block is applied again to fresh parameters, so what it sets can be
        // checked apart from the run.
        val parameters = build.project.objects.newInstance(InspectorParams::class.java)
        build.parametersBlock!!(parameters)
        assertSame(conviva, parameters.configService.get().extension)
        assertFalse(parameters.hasFirebase.get())
    }

    @Test
    fun `clicks on a listener class and on lambda listeners reach the tracker`() {
        SampleApp.assertClicksTracked(SampleApp.loader(instrument()))
    }

    @Test
    fun `URL and OkHttp calls go through their hooks`() {
        SampleApp.assertNetworkHooked(SampleApp.loader(instrument()), tmp.root)
        val openStream = AsmConstants.URL_CONNECTION_OPENSTREAM_METHOD
        assertEquals(openStream.hashCode(), Method(openStream.owner, openStream.name, openStream.desc).hashCode())
    }

    @Test
    fun `options switch tracking off and move packages in and out of the excludes`() {
        // kotlin/Listener.class carries ClickHandler's bytes under a path the default excludes
        // cover, since the run with no options leaves it unchanged.
        val input = SampleApp.folder(tmp.newFolder(), app + ("kotlin/Listener.class" to app.getValue("com/example/app/ClickHandler.class")))
        fun instrumented(vararg options: Pair<String, String>): Set<String> =
            AndroidBuild(PLUGIN_ID, options.toMap()).run(listOf(input), tmp.newFolder()).filterValues { it }.keys
        assertEquals(app.keys, instrumented())
        // With clicks off only Network is rewritten, so ClickHandler and Screen change only for
        // click tracking.
        assertEquals(setOf("com/example/app/Network.class"), instrumented("clickTracking" to "false"))
        assertEquals(app.keys - "com/example/app/Network.class", instrumented("networkTracking" to "false"))
        // As globs, N* and S* match Network and Screen in com/example/app but nothing deeper,
        // leaving only ClickHandler.
        assertEquals(setOf("com/example/app/ClickHandler.class"), instrumented("excludePackages" to "com/example/app/N*,com/example/app/S*"))
        assertEquals(app.keys + "kotlin/Listener.class", instrumented("includePackages" to "kotlin/**"))
        // One project's options leave the next project's excludes as they were.
        assertEquals(app.keys, instrumented())
    }
}
