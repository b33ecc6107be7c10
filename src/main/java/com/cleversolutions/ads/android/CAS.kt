/*
 * Keeps one shared set of ad settings and targeting that the library reads at the time of use:
 * AdRequest reads mutedAdSounds, HttpSender logs response codes while debugMode is on, and
 * GeoProvider reads location.
 */
package com.cleversolutions.ads.android

import android.location.Location

object CAS {
    @JvmField
    val settings = Settings()

    @JvmField
    val targetingOptions = TargetingOptions()

    @JvmStatic
    fun getSDKVersion(): String = "1.0.0"

    class Settings {
        var mutedAdSounds = false
        var debugMode = false
    }

    class TargetingOptions {
        var keywords: Set<String>? = null
        var location: Location? = null
        var userID: String? = null

        /** 0 unknown, 1 male, 2 female. */
        var gender = 0

        /** 0 when unknown. */
        var age = 0
    }
}
