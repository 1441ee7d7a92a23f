/*
 * Creates the conviva DSL block and, for each Android variant, sets class exclusions and registers
 * an ASM class transformer over all scopes. A shared config service carries the extension into the
 * transformer parameters, along with whether the Firebase Performance plugin is applied.
 */
package com.conviva.sdk.plugin

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import com.conviva.sdk.plugin.asm.ConfigService
import com.conviva.sdk.plugin.asm.InspectorParams
import com.conviva.sdk.plugin.asm.LambdaClassInspectorFactory
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel

class ConvivaPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.logger.log(LogLevel.INFO, "ConvivaPlugin applied")

        val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)
        val ext = project.extensions.create<ConvivaExtension>(EXTENSION_NAME, ConvivaExtension::class.java)

        // Checked once when this plugin is applied, so the Firebase plugin is only seen if it was
        // applied earlier.
        val hasFirebase = project.plugins.findPlugin(FIREBASE_PERF_PLUGIN_ID) != null

        val configService = project.gradle.sharedServices
            .registerIfAbsent("configService", ConfigService::class.java) {}
        androidComponents.onVariants { variant ->
            val excludes = DEFAULT_EXCLUDES.toMutableList()
            ext.includePackages?.let { excludes.removeAll(it) }
            ext.excludePackages?.let { excludes.addAll(it) }
            variant.instrumentation.excludes.addAll(excludes)
            variant.instrumentation.transformClassesWith(
                LambdaClassInspectorFactory::class.java, InstrumentationScope.ALL
            ) { classData: InspectorParams ->
                val extension = project.extensions.findByName(EXTENSION_NAME) as? ConvivaExtension ?: ConvivaExtension()
                classData.configService.set(configService)
                // The service is shared across the build, so the last extension assigned here is
                // the one it holds.
                classData.configService.get().extension = extension
                classData.hasFirebase.set(hasFirebase)
            }
            // Frames are recomputed only for classes the transformer changed.
            variant.instrumentation.setAsmFramesComputationMode(FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES)
        }
    }

    companion object {
        val DEFAULT_EXCLUDES = mutableListOf(
            "com/conviva/**",
            "com/newrelic/**",
            "com/google/firebase/**",
            "android/**",
            "androidx/**",
            "kotlin/**",
            "kotlinx/**")

        val FIREBASE_PERF_PLUGIN_ID = "com.google.firebase.firebase-perf"
        val EXTENSION_NAME = "conviva"
    }

}
