package com.conviva.sdk.plugin

import com.android.build.api.transform.TransformInvocation
import java.io.File

/**
 * One run of the legacy transform: its invocation, the app's boot classpath, the patterns of class
 * paths (such as `com/example/Foo.class`) that are copied unchanged, and the `conviva` options.
 */
class TransformConfig(
    val transformInvocation: TransformInvocation,
    val bootClasspath: List<File>,
    val excludePatterns: List<Regex>,
    val pluginConfig: ConvivaExtension
)
