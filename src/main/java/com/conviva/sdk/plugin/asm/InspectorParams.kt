/*
 * Instrumentation parameters: configService is @Internal and is ignored by up-to-date checks,
 * while hasFirebase is an @Input, so changing it reruns instrumentation.
 */
package com.conviva.sdk.plugin.asm

import com.android.build.api.instrumentation.InstrumentationParameters
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal

interface InspectorParams : InstrumentationParameters {
  @get:Internal
  val configService: Property<ConfigService>

  @get:Input
  val hasFirebase: Property<Boolean>
}
