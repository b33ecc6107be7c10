// Stand-in for Start.io's SDK, which no registry serves: only the members that the adapters call.
// It has no ad server: it serves test ads, and only to preferences in test mode.
package com.startapp.sdk.adsbase

import android.content.Context
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import com.startapp.sdk.adsbase.adlisteners.VideoListener
import com.startapp.sdk.adsbase.model.AdPreferences

/**
 * An interstitial (AUTOMATIC) or rewarded video ad; showing one plays it through at once.
 */
class StartAppAd(private var context: Context) : Ad() {
    enum class AdMode {
        AUTOMATIC,
        REWARDED_VIDEO
    }

    private var mode: AdMode? = null
    private var videoListener: VideoListener? = null

    fun setVideoListener(listener: VideoListener?) {
        videoListener = listener
    }

    /**
     * This stub never reads the context, unlike the SDK, which needs it to show ads.
     */
    fun setContext(context: Context) {
        this.context = context
    }

    fun loadAd(mode: AdMode, preferences: AdPreferences, listener: AdEventListener) {
        load(preferences, listener) { this.mode = mode }
    }

    fun showAd(listener: AdDisplayListener) {
        val shown = mode ?: run {
            errorMessage = "Ad not loaded"
            listener.adNotDisplayed(this)
            return
        }
        mode = null
        listener.adDisplayed(this)
        if (shown == AdMode.REWARDED_VIDEO) {
            videoListener?.onVideoCompleted()
        }
        listener.adHidden(this)
    }
}
