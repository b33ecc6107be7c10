// Stand-in for Start.io's SDK, which no registry serves: only the members that the adapters call.
// It has no ad server: it serves test ads, and only to preferences in test mode.
package com.startapp.sdk.ads.nativead

import android.graphics.Bitmap
import android.view.View

/**
 * One native ad's assets; the secondary image is its icon.
 */
class NativeAdDetails(
    val title: String,
    val description: String,
    val callToAction: String,
    val isApp: Boolean,
    val rating: Float,
    val imageUrl: String?,
    val imageBitmap: Bitmap?,
    val secondaryImageUrl: String?,
    val secondaryImageBitmap: Bitmap?
) : NativeAdInterface {
    private var registeredViews: List<View> = emptyList()

    /**
     * Reports the impression at once, and a click from each of the clickable views.
     */
    fun registerViewForInteraction(view: View, clickableViews: List<View>, listener: NativeAdDisplayListener) {
        unregisterView()
        registeredViews = clickableViews.toList()
        for (clickable in registeredViews) {
            clickable.setOnClickListener { listener.adClicked(this) }
        }
        listener.adDisplayed(this)
    }

    fun unregisterView() {
        for (clickable in registeredViews) {
            clickable.setOnClickListener(null)
        }
        registeredViews = emptyList()
    }
}
