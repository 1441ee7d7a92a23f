/*
 * A Gradle build service that holds one mutable ConvivaExtension, a default instance until a
 * caller replaces it.
 */
package com.conviva.sdk.plugin.asm

import com.conviva.sdk.plugin.ConvivaExtension
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Conviva configuration shared between tasks.
 */
abstract class ConfigService : BuildService<BuildServiceParameters.None> {
  var extension: ConvivaExtension = ConvivaExtension()
}
