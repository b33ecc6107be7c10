// Stand-in for Start.io's SDK, which no registry serves: only the members that the adapters call.
// It has no ad server: it serves test ads, and only to preferences in test mode.
package com.startapp.sdk.adsbase

import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import com.startapp.sdk.adsbase.model.AdPreferences

open class Ad {
    enum class AdType {
        REWARDED_VIDEO
    }

    var errorMessage: String? = null
    var isBelowMinCPM = false
    private var adId: String? = null

    fun getAdId(): String? = adId

    /**
     * Answers at once: a test ad named after the ad tag for preferences in test mode, no fill
     * otherwise. serve builds the ad's content before the listener hears of it.
     */
    internal fun load(preferences: AdPreferences, listener: AdEventListener, serve: () -> Unit) {
        if (preferences.isTestMode) {
            adId = "test-" + preferences.adTag
            serve()
            listener.onReceiveAd(this)
        } else {
            errorMessage = NO_FILL_MESSAGE
            listener.onFailedToReceiveAd(this)
        }
    }

    internal companion object {
        const val NO_FILL_MESSAGE = "Empty Response 204"
    }
}
