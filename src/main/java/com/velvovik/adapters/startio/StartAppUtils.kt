/*
 * Holds helpers shared by the Start.io adapters. It builds AdPreferences from a mediation request
 * and turns a Start.io error message into an AdError. It also provides a reset that the adapters'
 * SDK failure callbacks call before reporting their error.
 */
package com.velvovik.adapters.startio

import android.util.Log
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.startapp.sdk.adsbase.model.AdPreferences
import com.startapp.sdk.adsbase.remoteconfig.MetaData

object StartAppUtils {
    fun createPreferences(request: MediationAdUnitRequest): AdPreferences {
        val preferences = AdPreferences()
        if (request.floor > 0) {
            preferences.setMinCpm(request.floor)
        }
        preferences.setAdTag(request.unitId)
        preferences.setPlacementId(request.unitLabel)

        if (request.isTestRequest) {
            preferences.setTestMode(true)
        }

        CAS.targetingOptions.let { options ->
            options.keywords?.joinToString(",")?.let { keywords ->
                preferences.setKeywords(keywords)
            }

            options.location?.let { location ->
                preferences.setLatitude(location.latitude)
                preferences.setLongitude(location.longitude)
            }
        }
        return preferences
    }

    /**
     * Checks run in order, so a below-floor flag wins over any message: ("204 Empty", true) gives
     * code 3. A null flag counts as false, so ("Error 204", null) gives NO_FILL.
     */
    fun toAdError(message: String?, isBelowFloor: Boolean?): AdError = when {
        isBelowFloor == true -> AdError(3, "Below Floor")
        message == null -> AdError(0)
        message.contains("204") || message.contains("Empty") -> AdError.NO_FILL
        message == "serving ads disabled" -> AdError(10, message)
        else -> AdError(0, message)
    }

    fun resetAutoLoadLimits() {
        val metaData = MetaData.E()
        val auto = metaData.Y()
        val preCache = metaData.Z()
        // Each named field is set to 0 only when the matching value read above is positive.
        if (auto > 0) {
            zeroMetaDataField(metaData, "stopAutoLoadAmount")
        }
        if (preCache > 0) {
            zeroMetaDataField(metaData, "stopAutoLoadPreCacheAmount")
        }
    }

    private fun zeroMetaDataField(metaData: MetaData, fieldName: String) {
        // Any failure, such as a missing field, is logged and swallowed so the caller still
        // reports its error.
        try {
            val field = metaData.javaClass.getDeclaredField(fieldName)
            field.isAccessible = true
            field.setInt(metaData, 0)
            field.isAccessible = false
        } catch (e: Throwable) {
            Log.e("CAS.AI", "$fieldName failed", e)
        }
    }
}
