/*
 * Holds the build-script settings the plugins read; the two package lists change which classes
 * instrumentation skips.
 */
package com.conviva.sdk.plugin

import java.io.Serializable
import java.util.ArrayList

open class ConvivaExtension : Serializable {
    var logVisits: Boolean = true
    var logInstrumentation: Boolean = true

    var networkTracking: Boolean = true
    var clickTracking: Boolean = true
    var excludePackages: ArrayList<String>? = null
    var includePackages: ArrayList<String>? = null
}
