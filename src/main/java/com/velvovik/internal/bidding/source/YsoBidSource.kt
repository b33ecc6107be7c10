/*
 * Builds OpenRTB bid requests for a demand endpoint that uses a collected signal rather than a
 * standard source. The base request calls the overridden hooks to fill impression, regs ext, user,
 * banner and app sections. A successful signal records the timing value and passes the signal on
 * to the base class. The user section then carries both the signal and that timing in a data
 * segment. The app section reports publisher details and SDK and adapter versions split into
 * numeric parts.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonNode
import com.velvovik.internal.bidding.OpenRtbBidRequest
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.mediation.SdkInfo
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.core.MediationBannerAdRequest
import org.json.JSONException

internal class YsoBidSource(
    data: MediationData,
    params: AdRequest,
    endPoint: String?
) : OpenRtbBidRequest(
    data, params, endPoint ?: "https://dsp.ysonetwork.com/rtb/v2.5.0/bid/bid-request", 5
) {

    @JvmField
    var signalCollectionTimeMs = 42

    override fun isStandardSource(): Boolean = false

    override fun onSignalAdSuccess(signalData: String) {
        // Set before the base call so the timing is already recorded when the base class handles
        // the signal.
        signalCollectionTimeMs = adUnit.signalTimeoutMs.toInt()
        super.onSignalAdSuccess(signalData)
    }

    @Throws(JSONException::class)
    override fun addImpression(imp: JsonNode) {
        super.addImpression(imp)
        imp.property("displaymanager").value("cas_ai_mediation")
    }

    override fun addRegsExt(regsExt: JsonNode) {
        val consentManager = ServiceLocator.consentManager
        // The numeric consent flag is written only when GDPR applies and the manager gives a
        // non-null answer; the TCF string below does not depend on GDPR.
        if (consentManager.isAppliesGDPR) {
            consentManager.hasConsent(33)?.let {
                regsExt.property("consent").value(if (it) 1 else 0)
            }
        }
        consentManager.consentString?.let {
            regsExt.property("tcf_consent_string").value(it)
        }
    }

    @Throws(JSONException::class)
    override fun addUser(user: JsonNode) {
        super.addUser(user)
        // Builds a single data entry with a single segment; all segment values, including the flag
        // and timing, are written as strings.
        user.property("data").apply {
            open(1, "[")
            open(3, "{")
            property("id").value("1")
            property("name").value("Publisher Passed")
            property("segment").apply {
                open(1, "[")
                open(3, "{")
                property("is_cached").value("false")
                property("signal").value(signal)
                property("signal_collection_time_ms").value(signalCollectionTimeMs.toString())
                close("}", 3, 5)
                close("]", 1, 2)
            }
            close("}", 3, 5)
            close("]", 1, 2)
        }
    }

    override fun addBannerSize(request: MediationBannerAdRequest, banner: JsonNode) {
        val size = request.adSize
        // Only width and height are sent here, with no format, api, pos or battr fields.
        banner.property("w").value(size.width)
        banner.property("h").value(size.height)
    }

    override fun addApp(app: JsonNode) {
        super.addApp(app)
        app.property("publisher").apply {
            open(3, "{")
            // The publisher name is omitted when it is null, but publisher.ext is always written.
            ServiceLocator.appInfo.publisherName?.let {
                property("name").value(it)
            }
            property("ext").apply {
                open(3, "{")
                property("installed_sdk").apply {
                    open(3, "{")
                    property("id").value("YSO_BIDDING")
                    val adapter = SdkInfo[25].createSdkAdapterIfSup(true)
                    writeSdkVersion(property("sdk_version"), adapter.sdkVersion)
                    writeSdkVersion(property("adapter_version"), adapter.adapterVersion)
                    close("}", 3, 5)
                }
                close("}", 3, 5)
            }
            close("}", 3, 5)
        }
    }

    companion object {
        @JvmStatic
        fun writeSdkVersion(node: JsonNode, source: String) {
            node.open(3, "{")
            val split = source.split('.')
            var index = 0
            listOf("major", "minor", "micro").forEach { name ->
                node.property(name)
                // The post-increment reads split[index] and then advances, so the three names map
                // to parts 0, 1 and 2.
                node.value(split.getOrNull(index++)?.toIntOrNull() ?: 0)
            }
            node.close("}", 3, 5)
        }
    }
}
