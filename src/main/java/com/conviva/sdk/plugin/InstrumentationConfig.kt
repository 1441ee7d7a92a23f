package com.conviva.sdk.plugin

import java.net.URL

/**
 * What the visitors of one class read: the classpath that frames are computed against, the
 * `conviva` options and whether the Firebase Performance plugin was applied.
 */
class InstrumentationConfig(
    val runtimeClasspath: List<URL>,
    val pluginConfig: ConvivaExtension,
    val hasFirebase: Boolean
)
