// Stand-in for Start.io's SDK, which no registry serves: only the members that the adapters call.
// It has no ad server: it serves test ads, and only to preferences in test mode.
package com.startapp.sdk.ads.nativead

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.adlisteners.AdEventListener

@Suppress("UNUSED_PARAMETER")
class StartAppNativeAd(context: Context) : Ad() {
    private var preferences = NativeAdPreferences()

    var nativeAds: List<NativeAdDetails>? = null
        private set

    fun setPreferences(preferences: NativeAdPreferences) {
        this.preferences = preferences
    }

    /**
     * Serves one test ad whose images have the asked size codes, as bitmaps and as URLs.
     */
    fun loadAd(listener: AdEventListener) {
        load(preferences, listener) {
            val image = imageSizes[preferences.primaryImageSize]
            val icon = imageSizes[preferences.secondaryImageSize]
            nativeAds = listOf(
                NativeAdDetails(
                    title = "Test ad",
                    description = "Test ad for " + preferences.adTag,
                    callToAction = "Install",
                    isApp = true,
                    rating = 4.5f,
                    imageUrl = imageUrl("image", image),
                    imageBitmap = bitmap(image, Color.BLUE),
                    secondaryImageUrl = imageUrl("icon", icon),
                    secondaryImageBitmap = bitmap(icon, Color.GREEN)
                )
            )
        }
    }

    private fun imageUrl(kind: String, size: IntArray) = "https://example.com/test-ad/" + kind + "/" + size[0] + "x" + size[1] + ".png"

    private fun bitmap(size: IntArray, color: Int): Bitmap =
        Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    private companion object {
        /** Width and height of each image size code. */
        val imageSizes = arrayOf(
            intArrayOf(72, 72),
            intArrayOf(100, 100),
            intArrayOf(150, 150),
            intArrayOf(340, 340),
            intArrayOf(1200, 628)
        )
    }
}
