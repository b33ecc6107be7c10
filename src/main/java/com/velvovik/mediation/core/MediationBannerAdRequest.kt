/*
 * The banner part of a unit request: the requested size, its numeric id and its layout in pixels.
 */
package com.velvovik.mediation.core

import android.view.ViewGroup
import com.cleversolutions.ads.AdSize

interface MediationBannerAdRequest : MediationAdUnitRequest {
    val adSize: AdSize

    /** 0 BANNER, 1 LEADERBOARD, 2 MEDIUM_RECTANGLE, 3 any other size. */
    val adSizeId: Int

    fun createAdaptiveAdLayout(): ViewGroup.LayoutParams
}
