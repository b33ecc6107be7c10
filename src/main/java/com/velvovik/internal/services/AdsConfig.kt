package com.velvovik.internal.services

import android.content.Context
import android.telephony.TelephonyManager

/**
 * Settings that go into bid requests: the vars are set by the app, the rest is read from the
 * platform.
 */
class AdsConfig {
    /**
     * Starts as the platform's http.agent. Null leaves the User-Agent header off bid requests.
     */
    var userAgent: String? = System.getProperty("http.agent")
    var trackingStatus = 0
    var ip: String? = null
    var ipv6: String? = null
    var ifa: String? = null
    var appSetId: String? = null
    var appSetIdScope = 0
    var secure = 1
    var blockedCategories: List<String>? = null
    var blockedAdvertisers: List<String>? = null
    var blockedApps: List<String>? = null
    var categories: List<String>? = null
    var anonymousId: String? = null
    var storeUrl: String? = null

    /**
     * Read on each use, so ServiceLocator.contextService must be set.
     */
    private val context: Context
        get() = ServiceLocator.contextService.application

    val appName: String?
        get() = context.applicationInfo.loadLabel(context.packageManager).toString()

    val appVersion: String?
        get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName

    /**
     * Null when the device has no telephony service, which makes carrier and mccmnc null.
     */
    private val telephony: TelephonyManager?
        get() = context.getSystemService(TelephonyManager::class.java)

    val carrier: String?
        get() = telephony?.networkOperatorName

    /** "MCC-MNC", or null when the operator is unknown. */
    val mccmnc: String?
        get() = telephony?.networkOperator?.takeIf { it.length > 3 }?.let {
            // Example: "310260" becomes "310-260". Three or fewer characters count as unknown.
            it.substring(0, 3) + "-" + it.substring(3)
        }

    /** OpenRTB device type: 5 tablet, 4 phone. */
    val deviceType: Int
        get() = if (context.resources.configuration.smallestScreenWidthDp >= 600) 5 else 4
}
