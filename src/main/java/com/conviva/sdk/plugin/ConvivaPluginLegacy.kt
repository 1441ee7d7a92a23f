/*
 * Older entry point that registers a class Transform on app projects and creates the conviva
 * extension; other project types make it throw.
 */
package com.conviva.sdk.plugin

import com.android.build.gradle.AppExtension
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel

class ConvivaPluginLegacy : Plugin<Project> {
    override fun apply(project: Project) {
        project.logger.log(LogLevel.INFO, "ConvivaPlugin applied")
        val androidExt = project.extensions.findByName("android")
        val hasFirebase =
            project.plugins.findPlugin(ConvivaPlugin.FIREBASE_PERF_PLUGIN_ID) != null

        if (androidExt is AppExtension) {
            project.logger.log(LogLevel.INFO, "Registering transform")
            androidExt.registerTransform(ConvivaTransform(project, hasFirebase))
            // The transform looks this up by type when it runs, so creating it after registration
            // is enough.
            project.extensions.create("conviva", ConvivaExtension::class.java)
        } else {
            throw Exception(ConvivaPluginLegacy::class.java.name + " plugin may only be applied to Android app projects")
        }
    }
}
