package com.velvovik.sdk.nativead

import android.view.View
import android.view.ViewGroup

/**
 * The views of a native ad that the app binds, filled by the caller.
 */
class NativeAdAssetViews(
    val mediaView: ViewGroup?,
    val clickableViews: MutableList<View>
)
