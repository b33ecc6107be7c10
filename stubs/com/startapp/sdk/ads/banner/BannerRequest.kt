// Stand-in for Start.io's SDK, which no registry serves: only the members that the adapters call.
// It has no ad server: it serves test ads, and only to preferences in test mode.
package com.startapp.sdk.ads.banner

import android.content.Context
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.model.AdPreferences

@Suppress("UNUSED_PARAMETER")
class BannerRequest(context: Context) {
    interface Callback {
        fun onFinished(creator: BannerCreator?, message: String?)
    }

    private var format = BannerFormat.BANNER
    private var width = 0
    private var height = 0
    private var preferences = AdPreferences()

    fun setAdFormat(format: BannerFormat): BannerRequest = apply { this.format = format }

    fun setAdSize(width: Int, height: Int): BannerRequest = apply {
        this.width = width
        this.height = height
    }

    fun setAdPreferences(preferences: AdPreferences): BannerRequest = apply { this.preferences = preferences }

    /**
     * Answers at once: a creator of a test banner of the asked size and format in test mode, no
     * fill otherwise.
     */
    fun load(callback: Callback) {
        if (preferences.isTestMode) {
            callback.onFinished(BannerCreator(format, width, height), null)
        } else {
            callback.onFinished(null, Ad.NO_FILL_MESSAGE)
        }
    }
}
