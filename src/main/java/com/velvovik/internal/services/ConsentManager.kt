package com.velvovik.internal.services

import com.velvovik.internal.consent.ConsentPrefs

/**
 * Reads the IAB consent keys that the app's consent platform stores; COPPA and the tracking
 * limit are set by the app.
 */
class ConsentManager {
    /** Null while it is unknown whether COPPA applies. */
    var isAppliesCOPPA: Boolean? = null

    /** 1 when the user limits ad tracking. */
    var trackingLimit = 0

    /**
     * Read afresh on each use, so a change made by the consent platform shows on the next request.
     * A missing key counts as not applying.
     */
    val isAppliesGDPR: Boolean
        get() = ConsentPrefs.getPreferences().getInt("IABTCF_gdprApplies", 0) == 1

    val consentString: String?
        get() = ConsentPrefs.getPreferences().getString("IABTCF_TCString", null)

    val usPrivacyString: String?
        get() = ConsentPrefs.getPreferences().getString("IABUSPrivacy_String", null)

    /**
     * Any stored US privacy string counts as CCPA applying, whatever its content.
     */
    val isAppliesCCPA: Boolean
        get() = usPrivacyString != null

    /**
     * The answer stored for a TCF purpose, counted from 1; null when none is stored.
     */
    fun hasConsent(purpose: Int): Boolean? =
        when (ConsentPrefs.getPreferences().getString("IABTCF_PurposeConsents", null)?.getOrNull(purpose - 1)) {
            '1' -> true
            '0' -> false
            else -> null
        }

    /**
     * The TC string for a network, sent only while GDPR applies.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getConsentString(network: String): String? = if (isAppliesGDPR) consentString else null
}
