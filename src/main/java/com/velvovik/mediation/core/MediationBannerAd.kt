/*
 * Implemented by banner ads, which build their view from the request and the listener.
 */
package com.velvovik.mediation.core

import android.view.View
import com.velvovik.mediation.api.MediationAdListener

interface MediationBannerAd {
    fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View
}
