// Stand-in for Start.io's SDK, which no registry serves: only the members that the adapters call.
// It has no ad server: it serves test ads, and only to preferences in test mode.
package com.startapp.sdk.adsbase.model

import com.startapp.sdk.adsbase.Ad

/**
 * Only test mode and tag are read here; the SDK sends the rest with its requests.
 */
open class AdPreferences {
    internal var isTestMode = false
    internal var adTag: String? = null
    internal var placementId: String? = null
    internal var minCpm: Double? = null
    internal var keywords: String? = null
    internal var latitude: Double? = null
    internal var longitude: Double? = null
    internal var isVideoMuted = false
    internal var type: Ad.AdType? = null

    fun setTestMode(enabled: Boolean) {
        isTestMode = enabled
    }

    fun setAdTag(tag: String) {
        adTag = tag
    }

    fun setPlacementId(id: String) {
        placementId = id
    }

    fun setMinCpm(cpm: Double) {
        minCpm = cpm
    }

    fun setKeywords(keywords: String) {
        this.keywords = keywords
    }

    fun setLatitude(latitude: Double) {
        this.latitude = latitude
    }

    fun setLongitude(longitude: Double) {
        this.longitude = longitude
    }

    fun muteVideo() {
        isVideoMuted = true
    }

    fun setType(type: Ad.AdType) {
        this.type = type
    }
}
