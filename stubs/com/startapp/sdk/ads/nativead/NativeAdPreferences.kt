// Stand-in for Start.io's SDK, which no registry serves: only the members that the adapters call.
// It has no ad server: it serves test ads, and only to preferences in test mode.
package com.startapp.sdk.ads.nativead

import com.startapp.sdk.adsbase.model.AdPreferences

/**
 * Image sizes are codes: 0 72x72, 1 100x100, 2 150x150, 3 340x340, 4 1200x628.
 */
class NativeAdPreferences : AdPreferences() {
    internal var primaryImageSize = 2
    internal var secondaryImageSize = 0

    fun setPrimaryImageSize(code: Int) {
        primaryImageSize = code
    }

    fun setSecondaryImageSize(code: Int) {
        secondaryImageSize = code
    }
}
