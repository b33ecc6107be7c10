/*
 * Implemented by full screen ads, which report their show events to the listener passed in.
 */
package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdListener

interface MediationScreenAd {
    fun showScreen(listener: MediationAdListener)
}
