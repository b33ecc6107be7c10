/*
 * Adds to a unit request whether native video starts muted.
 */
package com.velvovik.mediation.core

interface MediationNativeAdRequest : MediationAdUnitRequest {
    val isStartVideoMuted: Boolean
}
