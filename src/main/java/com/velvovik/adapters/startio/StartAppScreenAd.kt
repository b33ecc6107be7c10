/*
 * Loads and shows a Start.io full-screen ad, either interstitial or rewarded depending on adMode.
 * The init block starts the load right away, and onReceiveAd or onFailedToReceiveAd answers the
 * stored request once. Later, showScreen displays the kept StartAppAd. Display callbacks become
 * mediation dismissed, impression, click and show-failure events, and onVideoCompleted grants the
 * reward.
 */
package com.velvovik.adapters.startio

import android.app.Activity
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import com.startapp.sdk.adsbase.adlisteners.VideoListener

class StartAppScreenAd(
    request: MediationScreenAdRequest,
    adMode: StartAppAd.AdMode
) : MediationAdBase(), MediationScreenAd,
    MediationAdLoader, AdEventListener,
    AdDisplayListener, VideoListener {

    /**
     * These initializers run before the init block below, which relies on that order: if they were
     * moved after it, the null here would overwrite the StartAppAd it assigns.
     */
    private var screenRequest: MediationScreenAdRequest? = request
    private var startAppAd: StartAppAd? = null

    override fun adClicked(ad: Ad?) {
        listener?.onAdClicked(this)
    }

    override fun adDisplayed(ad: Ad?) {
        listener?.onAdImpression(this)
    }

    override fun adHidden(ad: Ad?) {
        listener?.onAdDismissed(this)
    }

    override fun adNotDisplayed(ad: Ad?) {
        // Failure to show is reported with code 0 and the SDK's message.
        listener?.onAdFailedToShow(this, AdError(0, ad?.errorMessage))
    }

    override fun destroy() {
        super.destroy()
        startAppAd?.setVideoListener(null)
        startAppAd = null
    }

    override fun onFailedToReceiveAd(ad: Ad?) {
        StartAppUtils.resetAutoLoadLimits()
        screenRequest?.onFailure(StartAppUtils.toAdError(ad?.errorMessage, ad?.isBelowMinCPM))
        screenRequest = null
    }

    override fun onReceiveAd(ad: Ad) {
        setCreativeId(ad.getAdId())
        screenRequest?.onSuccess(this)
        screenRequest = null
    }

    override fun onVideoCompleted() {
        listener?.onUserEarnedReward(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        // Fails with NOT_READY once destroy has cleared the ad. Without an activity from the
        // listener, the ad keeps the context it was created with.
        val startAppAd = startAppAd ?: run {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }
        val activity: Activity? = listener.contextService.activityOrNull
        if (activity != null) {
            startAppAd.setContext(activity)
        }
        startAppAd.showAd(this)
    }

    init {
        val preferences = StartAppUtils.createPreferences(request)
        if (adMode === StartAppAd.AdMode.REWARDED_VIDEO) {
            preferences.setType(Ad.AdType.REWARDED_VIDEO)
        }
        if (CAS.settings.mutedAdSounds) {
            preferences.muteVideo()
        }

        val startAppAd = StartAppAd(request.context)
        // The video listener is set only in rewarded mode, so onVideoCompleted, and with it the
        // reward, fires only for rewarded ads.
        if (adMode === StartAppAd.AdMode.REWARDED_VIDEO) {
            startAppAd.setVideoListener(this)
        }
        this.startAppAd = startAppAd
        startAppAd.loadAd(adMode, preferences, this)
    }
}
