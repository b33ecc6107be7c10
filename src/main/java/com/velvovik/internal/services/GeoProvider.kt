package com.velvovik.internal.services

import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.JsonNode

class GeoProvider {
    /**
     * Writes the app's targeting location into a geo object, as a GPS location (type 1).
     */
    fun addGeo(node: JsonNode) {
        // Writes nothing without a location. The node must have an object open, or property
        // throws.
        val location = CAS.targetingOptions.location ?: return
        node.property("lat").value(location.latitude)
        node.property("lon").value(location.longitude)
        node.property("type").value(1)
    }
}
