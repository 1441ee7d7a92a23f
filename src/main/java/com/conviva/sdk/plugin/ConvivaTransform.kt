/*
 * Legacy Transform that takes compiled classes from the project, subprojects and external
 * libraries and passes them, with the boot classpath, fixed regex excludes and extension, to
 * ConvivaTransformImpl. Settings are read each time the transform runs, not when it is
 * constructed.
 */
package com.conviva.sdk.plugin

import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.AppExtension
import org.gradle.api.Project
import org.gradle.api.logging.Logging

class ConvivaTransform(private val project: Project, val hasFirebasePerf: Boolean) : Transform() {
    private val logger = Logging.getLogger(ConvivaTransform::class.java)
    private val typeClasses = setOf(QualifiedContent.DefaultContentType.CLASSES)
    private val scopes = setOf(
        QualifiedContent.Scope.PROJECT,
        QualifiedContent.Scope.SUB_PROJECTS,
        QualifiedContent.Scope.EXTERNAL_LIBRARIES
    )

    override fun getName(): String {
        return ConvivaTransform::class.java.simpleName
    }

    override fun getInputTypes(): Set<QualifiedContent.ContentType> {
        return typeClasses
    }

    /**
     * Returns a fresh mutable copy on each call, so callers cannot alter the stored set.
     */
    override fun getScopes(): MutableSet<in QualifiedContent.Scope> {
        return scopes.toMutableSet()
    }

    /**
     * The whole invocation, including its incremental state, is forwarded inside TransformConfig.
     */
    override fun isIncremental(): Boolean {
        return true
    }

    override fun transform(transformInvocation: TransformInvocation) {
        val start = System.currentTimeMillis()
        // Falls back to defaults if the extension was never created.
        val conviva = project.extensions.findByType(ConvivaExtension::class.java) ?: ConvivaExtension()
        logger.debug("Conviva config = $conviva")
        val appExtension = project.extensions.findByName("android") as AppExtension
        // Regex patterns, unlike the glob-style default excludes the newer plugin uses.
        val defaultExcludePatterns = listOf(
            "com/conviva/instrumentation/.*".toRegex(),
            "com/newrelic/agent/android/.*".toRegex()
        )
        // Create instance of our custom transform implementation that holds the transform main logic
        val transformConfig = TransformConfig(
            transformInvocation,
            appExtension.bootClasspath,
            defaultExcludePatterns,
            conviva
        )
        ConvivaTransformImpl(transformConfig, hasFirebasePerf).doIt()

        val end = System.currentTimeMillis()
        // Elapsed time covers reading the config and the whole ConvivaTransformImpl run.
        logger.debug("Transform took ${(end - start)}ms")
    }
}
