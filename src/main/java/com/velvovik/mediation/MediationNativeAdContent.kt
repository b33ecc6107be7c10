/*
 * Base for a loaded native ad: the adapter fills the asset fields, and the app shows them through
 * its own views.
 */
package com.velvovik.mediation

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.ViewGroup
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.sdk.nativead.NativeAdAssetViews

abstract class MediationNativeAdContent(
    val sourceId: Int,
    val placementId: String
) : MediationAdBase() {
    var headline: String? = null
    var body: String? = null
    var callToAction: String? = null
    var starRating: Double? = null
    var hasVideoContent = false
    var hasMediaContent = false
    var iconUri: Uri? = null
    var mediaImageUri: Uri? = null
    var icon: Drawable? = null
    var mediaImage: Drawable? = null

    /**
     * Called once the app has bound its asset views. In the StartApp test, the content reports its
     * impression and clicks to the listener passed here from this point on.
     */
    abstract fun onRenderedInView(
        view: ViewGroup,
        viewContainer: ViewGroup,
        assetViews: NativeAdAssetViews,
        listener: MediationAdListener,
    )

    /**
     * Undoes the binding made by onRenderedInView. In the StartApp test, clicks after this call no
     * longer reach the listener.
     */
    abstract fun onDetachFromView(
        view: ViewGroup,
        viewContainer: ViewGroup,
        assetViews: NativeAdAssetViews,
    )
}
