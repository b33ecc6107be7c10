/*
 * Builds OpenRTB bid requests for an ad exchange endpoint by overriding the base request's section
 * hooks, and prepares the ad content once a bid response exists. The base class calls the add*
 * hooks to fill impression, user, app and banner or native parts; each nested object or array here
 * is opened and then closed in matching order, so the JSON stays balanced. Consent data comes from
 * the consent manager and from IAB TCF keys in default shared preferences. When content loads, the
 * won bid's size, loss notice URL and macro-expanded markup are copied onto the request before the
 * base loading runs.
 */
package com.velvovik.internal.bidding.source

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.velvovik.internal.JsonNode
import com.velvovik.internal.bidding.OpenRtbBidRequest
import com.velvovik.internal.consent.ConsentPrefs
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import org.json.JSONException

internal class CasExchangeBidSource(
    data: MediationData,
    request: AdRequest,
    endPoint: String?
) : OpenRtbBidRequest(data, request, endPoint ?: "https://ssp-eu.adexchange.example", 5) {

    override fun loadAdContent(
        request: MediationAdContentRequest,
        bidFloor: Double,
        timeoutMs: Int
    ) {
        // Nothing here runs without a parsed bid response; the base load still runs after this
        // block either way.
        bidResponse?.let {
            val obj = it.obj
            if (obj != null) {
                request.setParameter("cas_exchange_w", obj.get("w"))
                request.setParameter("cas_exchange_h", obj.get("h"))
            }
            // The escaped dollar passes the literal ${AUCTION_LOSS} placeholder text, not a Kotlin
            // template; the parameter is set only when a URL is returned.
            val lossURL = it.getNoticeUrl("lurl", 0.0, 0.0, "\${AUCTION_LOSS}")
            if (lossURL != null) {
                request.setParameter("cas_loss_url", lossURL)
            }
            (request as AdRequest).adMarkup = it.applyMacros(it.adm, adUnit.currency, bidFloor, "")
        }

        // Runs last so the parameters and markup set above are already on the request; the cast
        // above needs the request to be an AdRequest, or it throws ClassCastException.
        super.loadAdContent(request, bidFloor, timeoutMs)
    }

    @Throws(JSONException::class)
    override fun addImpression(imp: JsonNode) {
        super.addImpression(imp)
        imp.property("displaymanager").value("cas")
        imp.property("displaymanagerver").value(CAS.getSDKVersion())
        imp.property("clickbrowser").value(0)
        // Only rewarded units get ext.prebid.is_rewarded_inventory set to 1; other formats leave
        // ext unwritten here.
        if (adUnit.adFormat == AdFormat.REWARDED) {
            imp.property("ext").apply {
                open(3, "{")
                property("prebid").apply {
                    open(3, "{")
                    property("is_rewarded_inventory").value(1)
                    close("}", 3, 5)
                }
                close("}", 3, 5)
            }
        }
    }

    override fun addVideoImp(imp: JsonNode) {
        // Rewarded units are described as a video object; every other format falls through to a
        // banner object.
        if (adUnit.adFormat == AdFormat.REWARDED) {
            imp.property("video").apply {
                open(3, "{")
                property("mimes").apply {
                    open(1, "[")
                    value("video/mp4")
                    value("video/3gpp")
                    value("video/webm")
                    value("video/mkv")
                    close("]", 1, 2)
                }
                property("protocols").apply {
                    open(1, "[")
                    value(2)
                    value(5)
                    close("]", 1, 2)
                }
                property("pos").value(7)
                property("placement").value(5)
                property("skip").value(0)
                property("playbackend").value(1)
                property("playbackmethod").apply {
                    open(1, "[")
                    value(1)
                    close("]", 1, 2)
                }
                property("linearity").value(1)
                property("delivery").apply {
                    open(1, "[")
                    value(3)
                    close("]", 1, 2)
                }
                // Writes the screen dimensions directly into the video object, between the
                // playback fields and maxbitrate.
                addScreenSize(this)
                property("maxbitrate").value(2500)
                property("minduration").value(5)
                property("maxduration").value(60)
                property("battr").apply {
                    open(1, "[")
                    value(1)
                    value(2)
                    value(3)
                    value(4)
                    value(5)
                    value(8)
                    value(9)
                    value(10)
                    value(12)
                    value(13)
                    value(14)
                    value(17)
                    value(16)
                    close("]", 1, 2)
                }
                close("}", 3, 5)
            }
        } else {
            // The banner object gets screen size twice: once inside the single object of the
            // format array and once on the banner itself.
            imp.property("banner").apply {
                open(3, "{")
                property("pos").value(7)
                property("format").apply {
                    open(1, "[")
                    open(3, "{")
                    addScreenSize(this)
                    close("}", 3, 5)
                    close("]", 1, 2)
                }
                addScreenSize(this)
                property("api").apply {
                    open(1, "[")
                    value(3)
                    value(5)
                    value(6)
                    value(7)
                    close("]", 1, 2)
                }
                property("battr").apply {
                    open(1, "[")
                    value(1)
                    value(2)
                    value(3)
                    value(4)
                    value(5)
                    value(8)
                    value(9)
                    value(10)
                    value(12)
                    value(14)
                    value(17)
                    close("]", 1, 2)
                }
                close("}", 3, 5)
            }
        }
    }

    @Throws(JSONException::class)
    override fun addUser(user: JsonNode) {
        super.addUser(user)
        // The user ext object is written only when the consent manager has a string for this key,
        // so a null result leaves user.ext absent.
        val consentString = ServiceLocator.consentManager.getConsentString("CASExchange")
        if (consentString != null) {
            val userExt = user.property("ext")
            userExt.open(3, "{")
            userExt.property("consent").value(consentString)
            userExt.close("}", 3, 5)
        }
    }

    override fun isTrackingAllowed(): Boolean {
        // A refusal from the base class wins outright; the preference check below can only narrow
        // an allowed result.
        if (!super.isTrackingAllowed()) return false
        // Default preferences are cached behind a weak reference
        val preferences: SharedPreferences = ConsentPrefs.preferencesRef?.get()
            ?: PreferenceManager.getDefaultSharedPreferences(
                ServiceLocator.contextService.application.applicationContext
            ).also { ConsentPrefs.preferencesRef = WeakReference(it) }
        // Stays null when the key is missing, the string is empty, or its first character is
        // neither 1 nor 0.
        var purposeConsents: Boolean? = null
        preferences.getString("IABTCF_PurposeConsents", null)?.let {
            if (it.isNotEmpty()) {
                purposeConsents = it[0].let { char ->
                    when (char) {
                        '1' -> true
                        '0' -> false
                        else -> null
                    }
                }
            }
        }
        // Only the first purpose character decides: "0110" gives false, while "1" or a missing key
        // leaves purposeConsents true or null and ends with true.
        return if (purposeConsents == false) false else {
            !(purposeConsents == false && ServiceLocator.consentManager.isAppliesGDPR)
        }
    }

    override fun addApp(app: JsonNode) {
        super.addApp(app)
        // Adds app.ext.cas.ver with the SDK version after the base app fields.
        app.property("ext").apply {
            open(3, "{")
            property("cas").apply {
                open(3, "{")
                property("ver").value(CAS.getSDKVersion())
                close("}", 3, 5)
            }
            close("}", 3, 5)
        }
    }

    override fun addBannerSize(request: MediationBannerAdRequest, banner: JsonNode) {
        val size: AdSize = request.adSize

        //Object Api Framework List
        //VPAID 1.0 = 1, VPAID 2.0 = 2, MRAID-1 = 3, ORMMA = 4, MRAID-2 = 5, MRAID-3 = 6, OMID-1 = 7
        banner.property("api").apply {
            open(1, "[")
            value(3)
            value(5)
            value(6)
            value(7)
            close("]", 1, 2)
        }

        // Example: an adaptive 360x57 size whose closest standard size is 320x50 writes w=320,
        // h=50 and a format array of [320x50, 360x57].
        if (size.isAdaptive || size.isInline) {
            // If no closest size is found, the code falls through to the fixed-size path below.
            size.findClosestSize()?.let {
                banner.property("w").value(it.width)
                banner.property("h").value(it.height)
                banner.property("format").apply {
                    open(1, "[")
                    open(3, "{")
                    property("w").value(it.width)
                    property("h").value(it.height)
                    close("}", 3, 5)
                    open(3, "{")
                    property("w").value(size.width)
                    property("h").value(size.height)
                    close("}", 3, 5)
                    close("]", 1, 2)
                }
                // This early return means adaptive or inline sizes with a closest match get no pos
                // or battr fields.
                return
            }
        }
        banner.property("w").value(size.width)
        banner.property("h").value(size.height)
        banner.property("format").apply {
            open(1, "[")
            open(3, "{")
            property("w").value(size.width)
            property("h").value(size.height)
            close("}", 3, 5)
            close("]", 1, 2)
        }
        banner.property("pos").value(5)

        //Blocked creative attributes
        banner.property("battr").apply {
            open(1, "[")
            value(3)
            value(4)
            value(5)
            value(6)
            value(7)
            value(8)
            value(9)
            value(10)
            value(11)
            value(12)
            value(13)
            value(14)
            value(15)
            close("]", 1, 2)
        }
    }

    override fun addNativeRequest(request: MediationNativeAdRequest, imp: JsonNode) {
        imp.property("native").apply {
            open(3, "{")
            // The native request is sent as a JSON document encoded in a string value, not as a
            // nested object; its inner ver matches the ver written next.
            property("request").value("{\"native\":{\"ver\":\"1.2\",\"context\":1,\"privacy\":1,\"eventtrackers\":[{\"event\":1,\"methods\":[1,2]}],\"assets\":[{\"id\":1,\"title\":{\"len\":140}},{\"id\":2,\"img\":{\"type\":1,\"hmin\":50,\"wmin\":50}},{\"id\":3,\"img\":{\"type\":3,\"hmin\":200,\"wmin\":200}},{\"id\":4,\"data\":{\"type\":1,\"len\":25}},{\"id\":5,\"data\":{\"type\":2,\"len\":140}},{\"id\":6,\"data\":{\"type\":3}},{\"id\":7,\"data\":{\"type\":4}},{\"id\":8,\"data\":{\"type\":6}},{\"id\":9,\"data\":{\"type\":11,\"len\":25}},{\"id\":10,\"data\":{\"type\":12,\"len\":25}}]}}")
            property("ver").value("1.2")
            close("}", 3, 5)
        }
    }
}
