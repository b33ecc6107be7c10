/*
 * Turns one loaded Start.io native ad into mediation native content. The constructor copies the
 * ad's texts, rating and images into the base fields, onRenderedInView registers the rendered
 * views with the ad, and onDetachFromView undoes that registration. Because this object is passed
 * as the display listener, the ad's click and display callbacks reach the mediation listener as
 * clicks and impressions.
 */
package com.velvovik.adapters.startio

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.ViewGroup
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.startapp.sdk.ads.nativead.NativeAdDetails
import com.startapp.sdk.ads.nativead.NativeAdDisplayListener
import com.startapp.sdk.ads.nativead.NativeAdInterface

class StartAppNativeAdContent(
    private val nativeDetails: NativeAdDetails,
    placementId: String,
    appContext: Context
) : MediationNativeAdContent(7, placementId), NativeAdDisplayListener {

    init {
        // Empty strings become null, so the base never receives a blank headline, body or call to
        // action.
        nativeDetails.title.let {
            headline = it.ifEmpty { null }
        }
        nativeDetails.description.let {
            body = it.ifEmpty { null }
        }
        nativeDetails.callToAction.let {
            callToAction = it.ifEmpty { null }
        }
        // Rating is read only for app ads and converted to Double.
        if (nativeDetails.isApp) {
            @Suppress("DEPRECATION")
            starRating = nativeDetails.rating.toDouble()
        }
        hasVideoContent = false
        nativeDetails.secondaryImageUrl?.apply {
            iconUri = Uri.parse(this)
        }
        nativeDetails.secondaryImageBitmap?.apply {
            icon = BitmapDrawable(appContext.resources, this)
        }
        nativeDetails.imageUrl?.apply {
            mediaImageUri = Uri.parse(this)
        }
        nativeDetails.imageBitmap?.apply {
            mediaImage = BitmapDrawable(appContext.resources, this)
        }

        // Media content is decided by the icon URL alone. With imageUrl set but no
        // secondaryImageUrl, the primary image moves into the icon slot and the media slot is
        // cleared, so hasMediaContent is false.
        hasMediaContent = iconUri != null
        if (!hasMediaContent) {
            // No video content here, so the primary image is used as the icon
            iconUri = mediaImageUri
            icon = mediaImage

            mediaImageUri = null
            mediaImage = null
        }
    }

    override fun onRenderedInView(
        view: ViewGroup,
        viewContainer: ViewGroup,
        assetViews: NativeAdAssetViews,
        listener: MediationAdListener,
    ) {
        val clickableViews = assetViews.clickableViews
        // The media view's first child, when present, is added to the clickable views so taps on
        // the rendered image count as clicks.
        assetViews.mediaView?.getChildAt(0)?.also {
            clickableViews.add(it)
        }
        nativeDetails.registerViewForInteraction(view, clickableViews, this)
    }

    override fun onDetachFromView(
        view: ViewGroup,
        viewContainer: ViewGroup,
        assetViews: NativeAdAssetViews,
    ) {
        nativeDetails.unregisterView()
    }

    override fun adHidden(nai: NativeAdInterface?) {
    }

    override fun adNotDisplayed(nai: NativeAdInterface?) {
    }

    override fun adClicked(nai: NativeAdInterface?) {
        listener?.onAdClicked(this)
    }

    override fun adDisplayed(nai: NativeAdInterface?) {
        listener?.onAdImpression(this)
    }
}
