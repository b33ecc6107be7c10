/*
 * Loads one Start.io native ad as soon as it is constructed. The init block builds
 * NativeAdPreferences from the request and global targeting, then starts the load with this object
 * as listener. The first ad of a successful response is wrapped in StartAppNativeAdContent and
 * handed to the request; failures are mapped through StartAppUtils. The request is cleared on the
 * first result so later callbacks do nothing.
 */
package com.velvovik.adapters.startio

import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.startapp.sdk.ads.nativead.NativeAdPreferences
import com.startapp.sdk.ads.nativead.StartAppNativeAd
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.adlisteners.AdEventListener

class StartAppNativeLoader(
    request: MediationNativeAdRequest
) : MediationAdLoader, AdEventListener {

    private var request: MediationNativeAdRequest? = request

    init {
        val preferences = NativeAdPreferences()
        // A zero or negative floor sets no minimum CPM.
        if (request.floor > 0) {
            preferences.setMinCpm(request.floor)
        }
        preferences.setAdTag(request.unitId)
        preferences.setPlacementId(request.unitLabel)

        if (request.isTestRequest) {
            preferences.setTestMode(true)
        }

        if (request.isStartVideoMuted) {
            preferences.muteVideo()
        }

        // Keyword lists are joined with commas, so ["a", "b"] becomes "a,b"; absent keywords or
        // location leave those preferences unset.
        CAS.targetingOptions.let { options ->
            options.keywords?.joinToString(",")?.let { keywords ->
                preferences.setKeywords(keywords)
            }

            options.location?.let { location ->
                preferences.setLatitude(location.latitude)
                preferences.setLongitude(location.longitude)
            }
        }

        // Defaults are code 3 for the primary image and 2 for the secondary. A size parameter
        // overrides them through parseImageSize, where any unlisted string gives 3, so "64x64" for
        // the icon yields 3, not 2.
        preferences.setPrimaryImageSize(3)
        request.getParameter("native_media_size")?.toString()?.also {
            preferences.setPrimaryImageSize(parseImageSize(it))
        }
        preferences.setSecondaryImageSize(2)
        request.getParameter("native_icon_size")?.toString()?.also {
            preferences.setSecondaryImageSize(parseImageSize(it))
        }

        val startAppAd = StartAppNativeAd(request.context)
        startAppAd.setPreferences(preferences)
        startAppAd.loadAd(this)
    }

    // Maps a "WxH" size string to the Start.io image size code
    private fun parseImageSize(size: String): Int = when (size) {
        "72x72" -> 0
        "100x100" -> 1
        "150x150" -> 2
        "340x340" -> 3
        "1200x628" -> 4
        else -> 3
    }

    override fun onReceiveAd(ad: Ad) {
        val request = request ?: return
        this.request = null
        // A null ad list and an empty one both report NO_FILL; only the first ad is used.
        val nativeAd = ((ad as StartAppNativeAd).nativeAds ?: run {
            request.onFailure(AdError.NO_FILL)
            return
        }).firstOrNull() ?: run {
            request.onFailure(AdError.NO_FILL)
            return
        }
        val content = StartAppNativeAdContent(nativeAd, request.unitId, request.context)
        content.setCostPerMille(request.floor)
        content.setRevenuePrecision(2)
        request.onSuccess(content)
    }

    override fun onFailedToReceiveAd(ad: Ad?) {
        StartAppUtils.resetAutoLoadLimits()
        request?.onFailure(StartAppUtils.toAdError(ad?.errorMessage, ad?.isBelowMinCPM))
        request = null
    }
}
