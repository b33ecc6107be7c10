// Stand-in for Start.io's SDK, which no registry serves: only the members that the adapters call.
// It has no ad server: it serves test ads, and only to preferences in test mode.
package com.startapp.sdk.adsbase.remoteconfig

/**
 * The SDK's remote settings; here only the two auto-load stop counters, as private fields.
 */
class MetaData private constructor() {
    private var stopAutoLoadAmount = 3
    private var stopAutoLoadPreCacheAmount = 3

    fun Y(): Int = stopAutoLoadAmount

    fun Z(): Int = stopAutoLoadPreCacheAmount

    companion object {
        private val instance = MetaData()

        @JvmStatic
        fun E(): MetaData = instance
    }
}
