// Stand-in for Start.io's SDK, which no registry serves: only the members that the adapters call.
// It has no ad server: it serves test ads, and only to preferences in test mode.
package com.startapp.sdk.ads.nativead

interface NativeAdDisplayListener {
    fun adHidden(nai: NativeAdInterface?)

    fun adDisplayed(nai: NativeAdInterface?)

    fun adClicked(nai: NativeAdInterface?)

    fun adNotDisplayed(nai: NativeAdInterface?)
}
