/*
 * Adds what an adapter reads about the unit being loaded; forBannerAd returns the banner view of
 * the same request.
 */
package com.velvovik.mediation.core

import android.content.Context
import com.velvovik.sdk.AdFormat

interface MediationAdUnitRequest : MediationAdContentRequest {
    val context: Context
    val format: AdFormat
    val floor: Double
    val unitId: String
    val unitLabel: String
    val isTestRequest: Boolean

    fun forBannerAd(): MediationBannerAdRequest
}
