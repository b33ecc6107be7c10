/*
 * Base of every loaded ad: it holds the listener for the ad's events and the revenue data that an
 * adapter sets, which callers read through getters only.
 */
package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdListener

open class MediationAdBase {
    var listener: MediationAdListener? = null

    private var creative: String? = null
    private var cpm = 0.0
    private var precision = 0

    val creativeId: String?
        get() = creative

    val costPerMille: Double
        get() = cpm

    val revenuePrecision: Int
        get() = precision

    fun setCreativeId(id: String?) {
        creative = id
    }

    fun setCostPerMille(cpm: Double) {
        this.cpm = cpm
    }

    fun setRevenuePrecision(precision: Int) {
        this.precision = precision
    }

    /**
     * Clears the listener, so the destroyed ad no longer refers to the caller's listener.
     */
    open fun destroy() {
        listener = null
    }
}
