/*
 * Wraps a Start.io banner for the mediation layer in two steps. First, loadAdUI sends a
 * BannerRequest with this object as its callback. Then onFinished keeps the returned BannerCreator
 * and reports success or failure to the stored request, and createView builds the banner view from
 * that creator. Clicks and impressions from the view go to the mediation listener.
 */
package com.velvovik.adapters.startio

import android.view.View
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.startapp.sdk.ads.banner.BannerCreator
import com.startapp.sdk.ads.banner.BannerFormat
import com.startapp.sdk.ads.banner.BannerListener
import com.startapp.sdk.ads.banner.BannerRequest

class StartAppBannerAd : MediationAdBase(),
    MediationAdLoaderUI, MediationBannerAd,
    BannerListener, BannerRequest.Callback {
    /**
     * Set by loadAdUI and cleared by onFinished, so each load is answered once; a late or repeated
     * callback finds null and returns.
     */
    private var bannerRequest: MediationBannerAdRequest? = null
    private var bannerCreator: BannerCreator? = null

    override fun loadAdUI(request: MediationAdUnitRequest) {
        val mediationRequest = request.forBannerAd()
        bannerRequest = mediationRequest

        val size = mediationRequest.adSize
        // Only MEDIUM_RECTANGLE maps to MREC; every other format loads as BANNER, in each case
        // with the width and height from the request's ad size.
        BannerRequest(request.context)
            .setAdFormat(if (request.format === AdFormat.MEDIUM_RECTANGLE) BannerFormat.MREC else BannerFormat.BANNER)
            .setAdSize(size.width, size.height)
            .setAdPreferences(StartAppUtils.createPreferences(request))
            .load(this)
    }

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View {
        // Needs the creator stored by a successful onFinished; it is cleared right after, so each
        // loaded ad yields one view.
        val view = bannerCreator!!.create(request.context, this)
        view.layoutParams = request.createAdaptiveAdLayout()
        bannerCreator = null
        return view
    }

    override fun onFinished(creator: BannerCreator?, message: String?) {
        val request = bannerRequest ?: return
        bannerRequest = null
        bannerCreator = creator
        if (creator != null) {
            request.onSuccess(this)
        } else {
            StartAppUtils.resetAutoLoadLimits()
            request.onFailure(StartAppUtils.toAdError(message, false))
        }
    }

    override fun onClick(view: View?) {
        listener?.onAdClicked(this)
    }

    override fun onImpression(view: View?) {
        listener?.onAdImpression(this)
    }

    /**
     * Load success and failure are handled in onFinished, so these view callbacks are left empty.
     */
    override fun onFailedToReceiveAd(view: View?) {
    }

    override fun onReceiveAd(view: View?) {
    }

    override fun destroy() {
        super.destroy()
        bannerCreator = null
    }
}
