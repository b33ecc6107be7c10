/*
 * Implemented by ads whose loading starts when a unit request is passed in after construction.
 */
package com.velvovik.mediation.core

interface MediationAdLoaderUI {
    fun loadAdUI(request: MediationAdUnitRequest)
}
