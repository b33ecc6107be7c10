package com.velvovik.internal.mediation

import com.velvovik.sdk.AdFormat

/**
 * An ad unit as the mediation settings give it.
 */
class MediationData(
    val unitId: String,
    val label: String,
    val adFormat: AdFormat,
    val currency: String = "USD",
    val signalTimeoutMs: Long
)
