package com.cleversolutions.ads

/**
 * Why an ad did not load or show. Codes 0 (generic), 3 (below floor), 9 (network) and 10
 * (serving disabled) are given by the callers; the companion holds the shared ones.
 */
class AdError(val code: Int, val message: String? = null) {
    /**
     * Shared instances. Tests compare them by identity, so callers reuse these rather than build
     * equal ones.
     */
    companion object {
        @JvmField
        val NOT_READY = AdError(1, "Ad not ready")

        @JvmField
        val NO_FILL = AdError(2, "No Fill")
    }
}
