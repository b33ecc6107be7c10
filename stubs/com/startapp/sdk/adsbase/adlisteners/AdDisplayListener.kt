// Stand-in for Start.io's SDK, which no registry serves: only the members that the adapters call.
// It has no ad server: it serves test ads, and only to preferences in test mode.
package com.startapp.sdk.adsbase.adlisteners

import com.startapp.sdk.adsbase.Ad

interface AdDisplayListener {
    fun adHidden(ad: Ad?)

    fun adDisplayed(ad: Ad?)

    fun adClicked(ad: Ad?)

    fun adNotDisplayed(ad: Ad?)
}
