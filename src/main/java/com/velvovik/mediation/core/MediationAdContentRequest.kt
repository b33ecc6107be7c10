/*
 * The channel through which an adapter stores its own parameters and reports the result of a load.
 */
package com.velvovik.mediation.core

import com.cleversolutions.ads.AdError

interface MediationAdContentRequest {
    fun setParameter(name: String, value: Any?)

    fun getParameter(name: String): Any?

    fun onSuccess(ad: MediationAdBase)

    fun onFailure(error: AdError)
}
