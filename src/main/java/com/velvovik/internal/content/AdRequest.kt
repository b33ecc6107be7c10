/*
 * Carries one load of an ad unit. It implements the banner, screen and native request interfaces
 * at once, so any adapter can take it, and it passes the outcome to the listener given at
 * construction. Unit facts come from MediationData, test mode from ServiceLocator and muting from
 * the CAS settings, and each is read again on every access. onSuccess attaches the listener to the
 * ad before it reports the load, so the ad's later events reach the same listener.
 */
package com.velvovik.internal.content

import android.content.Context
import android.view.ViewGroup
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat
import kotlin.math.roundToInt

/**
 * One load of an ad unit: the adapters and bid sources read what was asked from it, and report
 * the result to the caller's listener through it.
 */
open class AdRequest(
    final override val context: Context,
    val data: MediationData,
    private val listener: MediationAdListener,
    final override val adSize: AdSize = AdSize.BANNER
) : MediationBannerAdRequest, MediationScreenAdRequest, MediationNativeAdRequest {
    private val parameters = HashMap<String, Any?>()

    override var floor = 0.0

    var adMarkup: String? = null

    override val format: AdFormat
        get() = data.adFormat

    override val unitId: String
        get() = data.unitId

    override val unitLabel: String
        get() = data.label

    override val isTestRequest: Boolean
        get() = ServiceLocator.isTestMode()

    override val isStartVideoMuted: Boolean
        get() = CAS.settings.mutedAdSounds

    /**
     * Matching uses data-class equality, so AdSize(320, 50) with default flags maps to 0, while an
     * adaptive 320x50 maps to 3.
     */
    override val adSizeId: Int
        get() = when (adSize) {
            AdSize.BANNER -> 0
            AdSize.LEADERBOARD -> 1
            AdSize.MEDIUM_RECTANGLE -> 2
            else -> 3
        }

    override fun forBannerAd(): MediationBannerAdRequest = this

    /**
     * Converts the size from dp to pixels with the screen density, rounding to nearest: 320x50 at
     * density 2.75 gives 880x138, because 137.5 rounds up.
     */
    override fun createAdaptiveAdLayout(): ViewGroup.LayoutParams {
        val density = context.resources.displayMetrics.density
        return ViewGroup.LayoutParams(
            (adSize.width * density).roundToInt(),
            (adSize.height * density).roundToInt()
        )
    }

    /**
     * Adapters keep their own per-request values here under names they choose. A null value is
     * stored, and it reads back as null, the same as a missing name.
     */
    override fun setParameter(name: String, value: Any?) {
        parameters[name] = value
    }

    override fun getParameter(name: String): Any? = parameters[name]

    /**
     * Setting ad.listener first lets the ad report clicks and impressions to the same listener
     * that learns of the load.
     */
    override fun onSuccess(ad: MediationAdBase) {
        ad.listener = listener
        listener.onAdLoaded(ad)
    }

    override fun onFailure(error: AdError) {
        listener.onAdFailedToLoad(error)
    }
}
