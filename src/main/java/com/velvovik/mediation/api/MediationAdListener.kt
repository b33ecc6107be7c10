package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.core.MediationAdBase

/**
 * Handed in by the library's caller: load results arrive through onAdLoaded and
 * onAdFailedToLoad, the ad's own events through the rest.
 */
interface MediationAdListener {
    /**
     * Supplies the resumed activity that full screen ads show over.
     */
    val contextService: ContextService

    fun onAdLoaded(ad: MediationAdBase)

    fun onAdFailedToLoad(error: AdError)

    fun onAdClicked(ad: MediationAdBase)

    fun onAdImpression(ad: MediationAdBase)

    fun onAdDismissed(ad: MediationAdBase)

    fun onAdFailedToShow(ad: MediationAdBase, error: AdError)

    fun onUserEarnedReward(ad: MediationAdBase)
}
