/*
 * Builds an OpenRTB-style bid request as JSON text, sends it over HTTP and passes either the
 * response or a mapped AdError on to the ad request. fetchBid writes the root object in a fixed
 * order. The imp, app, user, regs.ext and block-list parts come from open methods that subclasses
 * may override, while the device and regs parts are built inline from ServiceLocator state and
 * stored consent preferences. All output goes through one JsonNode, whose open and close calls
 * must pair up with matching scope codes. Once the root is closed, the text is put into the
 * builder from newRequest and sent through HttpSender.
 */
package com.velvovik.internal.bidding

import android.os.Build
import android.util.Log
import com.velvovik.internal.ErrorFormat
import com.velvovik.internal.JsonNode
import com.velvovik.internal.bidding.source.YandexBidSource
import com.velvovik.internal.consent.ConsentPrefs
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.http.HttpSender
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.velvovik.sdk.AdFormat
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException
import kotlin.math.floor
import kotlin.math.roundToInt
import okhttp3.internal.http2.ConnectionShutdownException
import org.json.JSONException
import org.json.JSONObject

/**
 * Base for bid sources that speak OpenRTB; subclasses customise parts of the body by overriding
 * the open add methods rather than fetchBid, which is final.
 */
abstract class OpenRtbBidRequest(
    data: MediationData,
    request: AdRequest,
    endpoint: String,
    requestType: Int
) : BidRequest(data, request, endpoint, requestType) {

    /**
     * Builds the whole body, then sends it. Any exception thrown while building (for example a
     * failed cast in addImpression) happens before the try block and leaves this method uncaught.
     */
    final override fun fetchBid(endpoint: String) {
        val body = JsonNode()
        // Scope codes: 1/2 for arrays, 3/5 for objects
        body.open(3, "{")
        body.property("id").value(requestId)
        body.property("at").value(1) // Auction type [1.First Price 2.Second Price Plus]
        body.property("tmax").value(4000)
        body.property("cur").apply {
            open(1, "[")
            value("USD")
            close("]", 1, 2)
        }
        // The test flag is set only in test mode, so live requests omit the field entirely.
        if (ServiceLocator.isTestMode()) {
            body.property("test").value(1)
        }

        // Exactly one impression is sent, wrapped in a one-element array.
        body.property("imp").apply {
            open(1, "[")
            open(3, "{")
            addImpression(this)
            close("}", 3, 5)
            close("]", 1, 2)
        }
        body.property("app").apply {
            open(3, "{")
            addApp(this)
            close("}", 3, 5)
        }
        body.property("user").apply {
            open(3, "{")
            addUser(this)
            close("}", 3, 5)
        }

        body.property("regs").apply {
            open(3, "{")
            val consent = ServiceLocator.consentManager
            // coppa is written only when the consent manager knows whether it applies; a null
            // value leaves the field out.
            consent.isAppliesCOPPA?.let { property("coppa").value(if (it) 1 else 0) }
            // The same gdpr flag is written both at the regs level and again inside regs.ext.
            val gdpr = if (consent.isAppliesGDPR) 1 else 0
            property("gdpr").value(gdpr)
            val prefs = ConsentPrefs.getPreferences()
            // gpp_sid is considered only when a GPP string exists. The section ids are split on
            // underscores and non-numbers dropped, so "2_x_7" gives [2,7], and an all-invalid
            // value omits the field.
            val gppString = prefs.getString("IABGPP_HDR_GppString", null)
            if (gppString != null) {
                property("gpp").value(gppString)
                prefs.getString("IABGPP_GppSID", null)
                    ?.split('_')?.mapNotNull { it.toIntOrNull() }
                    ?.takeIf { it.isNotEmpty() }?.let { values ->
                        property("gpp_sid").apply {
                            open(1, "[")
                            for (i in values) value(i)
                            close("]", 1, 2)
                        }
                    }
            }
            // us_privacy is written only when CCPA applies and the string is non-null, both at the
            // regs level and in regs.ext.
            val privacy = if (consent.isAppliesCCPA) consent.usPrivacyString else null
            if (privacy != null) property("us_privacy").value(privacy)
            property("ext").apply {
                open(3, "{")
                property("gdpr").value(gdpr)
                if (privacy != null) property("us_privacy").value(privacy)
                // Hook for subclasses, called while regs.ext is still open so their fields land
                // inside it.
                addRegsExt(this)
                close("}", 3, 5)
            }
            close("}", 3, 5)
        }

        body.property("device").apply {
            open(3, "{")
            property("geo").apply {
                open(3, "{")
                ServiceLocator.geoProvider.addGeo(this)
                close("}", 3, 5)
            }
            val config = ServiceLocator.config
            property("ua").value(config.userAgent)

            property("dnt").value(0)
            // lmt is 0 only for tracking status 3; every other status reports limited tracking.
            property("lmt").value(if (config.trackingStatus == 3) 0 else 1)
            property("js").value(1)

            val ip = config.ip
            if (ip != null) property("ip").value(ip)

            val ipv6 = config.ipv6
            if (ipv6 != null) property("ipv6").value(ipv6)

            // The advertising ID is sent only when tracking is allowed, which is also the rule
            // addUser follows.
            if (isTrackingAllowed()) {
                val ifa = config.ifa
                if (ifa != null) {
                    property("ifa").value(ifa)
                }
            }

            property("devicetype").value(config.deviceType)
            property("make").value(Build.MANUFACTURER)
            property("model").value(Build.MODEL)
            property("os").value("Android")
            property("osv").value(Build.VERSION.RELEASE)
            property("language").value(Locale.getDefault().language)

            property("carrier").value(config.carrier)
            val mccmnc = config.mccmnc
            if (mccmnc != null) property("mccmnc").value(mccmnc)
            property("connectiontype").value(ServiceLocator.connectivity.connectionType())

            property("hwv").value(Build.DEVICE)

            // Device w and h are physical pixels, unlike addScreenSize, which divides by density.
            val metrics = ServiceLocator.contextService.application.resources.displayMetrics
            property("w").value(metrics.widthPixels)
            property("h").value(metrics.heightPixels)
            property("pxratio").value(metrics.density)
            property("ppi").value(metrics.densityDpi)

            property("ext").apply {
                open(3, "{")
                val appSetId = config.appSetId
                // The app set ID is sent under both ifv and appsetid, and its scope only alongside
                // it.
                if (appSetId != null) {
                    property("ifv").value(appSetId) // Vendor-specific ID
                    property("appsetid").value(appSetId)
                    property("appsetidscope").value(config.appSetIdScope)
                }
                close("}", 3, 5)
            }
            close("}", 3, 5)
        }
        // Block lists go at the root level, after device and before the root is closed.
        addBlockedLists(body)

        // This closes the root object opened with the first open call. Every scope above must
        // already be closed with its matching close, or the JSON text comes out unbalanced.
        val json = body.close("}", 3, 5).out.toString()

        if (CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", logTag + ": Fetch bid")
        }

        val requestBuilder = newRequest(endpoint)
        HttpSender.putBody(requestBuilder, json, isStandardSource())

        try {
            // onResponse runs inside the try, so an exception it throws is caught and reported
            // through request.onFailure just like a network error.
            onResponse(HttpSender.send(requestBuilder, this))
        } catch (e: Throwable) {
            if (ServiceLocator.isDebugBuild() && CAS.settings.debugMode) {
                Log.println(
                    Log.DEBUG,
                    "CAS.AI",
                    logTag + ": (DEBUG) Network error" + ErrorFormat.format(e, StringBuilder(": "))
                )
            }
            // Connection, shutdown, interruption and timeout failures become code 9. SSL and
            // no-route errors become code 0 with only the class name. Anything else becomes code 0
            // with the full toString text.
            val error = when (e) {
                is UnknownHostException, is ConnectException, is ConnectionShutdownException,
                is InterruptedIOException, is TimeoutException -> AdError(9)
                is SSLException, is NoRouteToHostException -> AdError(0, e.javaClass.simpleName)
                else -> AdError(0, e.toString())
            }
            request.onFailure(error)
        }
    }

    /**
     * Writes the impression fields, then picks banner, native or video by the request format.
     */
    open fun addImpression(imp: JsonNode) {
        imp.property("id").value(requestId)
        imp.property("tagid").value(unitId)
        val bidFloor = imp.property("bidfloor")
        val floorPrice = request.floor
        // Rounded down to cents, never below 0.01
        var price = 0.01
        if (floorPrice > 0.01) {
            price = floor(floorPrice * 100.0) / 100.0
        }
        // The price is appended as raw text rather than through value(), so this check throws when
        // the node has no open scope.
        if (bidFloor.stack.isEmpty()) {
            throw JSONException("Nesting problem")
        }
        bidFloor.beforeValue()
        bidFloor.out.append(JSONObject.numberToString(price))
        imp.property("bidfloorcur").value("USD")
        imp.property("secure").value(ServiceLocator.config.secure)
        imp.property("rwdd").value(if (request.format == AdFormat.REWARDED) 1 else 0)
        // Ad-view formats get a banner and instl 0, native gets a native object and instl 0, and
        // every other format is treated as full screen with instl 1 and a video object.
        if (request.format.isAdView) {
            imp.property("instl").value(0)
            imp.property("banner").apply {
                open(3, "{")
                // The cast requires ad-view requests to be MediationBannerAdRequest; any other
                // type throws ClassCastException.
                addBannerSize(request as MediationBannerAdRequest, this)
                close("}", 3, 5)
            }
        } else if (request.format == AdFormat.NATIVE) {
            imp.property("instl").value(0)
            addNativeRequest(request as MediationNativeAdRequest, imp)
        } else {
            imp.property("instl").value(1)
            addVideoImp(imp)
        }
    }

    open fun addVideoImp(imp: JsonNode) {
        imp.property("video").apply {
            open(3, "{")
            property("mimes").apply {
                open(1, "[")
                value("video/mp4")
                value("video/3gpp")
                close("]", 1, 2)
            }
            property("pos").value(7)
            property("placement").value(5)
            property("minduration").value(5)
            property("maxduration").value(61)
            property("linearity").value(1)
            // Skip settings are added for every non-rewarded format, and for rewarded ones only
            // when trackingLimit is 1.
            if (request.format != AdFormat.REWARDED ||
                ServiceLocator.consentManager.trackingLimit == 1) {
                property("skip").value(1)
                property("skipafter").value(5)
            }
            close("}", 3, 5)
        }
    }

    /**
     * Each list is written only when non-null; an empty list still produces an empty array.
     */
    open fun addBlockedLists(body: JsonNode) {
        val config = ServiceLocator.config
        config.blockedCategories?.let { list ->
            body.property("bcat").apply {
                open(1, "[")
                for (item in list) value(item)
                close("]", 1, 2)
            }
        }
        config.blockedAdvertisers?.let { list ->
            body.property("badv").apply {
                open(1, "[")
                for (item in list) value(item)
                close("]", 1, 2)
            }
        }
        config.blockedApps?.let { list ->
            body.property("bapp").apply {
                open(1, "[")
                for (item in list) value(item)
                close("]", 1, 2)
            }
        }
    }

    open fun addUser(user: JsonNode) {
        val opt = CAS.targetingOptions
        // The user ID falls back in this order: targeting userID, advertising ID, app set ID,
        // anonymous ID (the advertising and anonymous IDs only when tracking is allowed), then
        // the default ID.
        val userId = opt.userID ?: (if (isTrackingAllowed()) ServiceLocator.config.ifa else null)
        ?: ServiceLocator.config.appSetId
        ?: (if (isTrackingAllowed()) ServiceLocator.config.anonymousId else null)
        ?: ServiceLocator.defaultUserId
        user.property("id").value(userId)
        user.property("geo").apply {
            open(3, "{")
            ServiceLocator.geoProvider.addGeo(this)
            close("}", 3, 5)
        }
        // Gender codes other than 1 and 2 leave the field out.
        if (opt.gender == 1) {
            user.property("gender").value("M")
        } else if (opt.gender == 2) {
            user.property("gender").value("F")
        }
        if (opt.age > 0) {
            try {
                // Birth year is the current year minus the age, so an age of 30 gives the current
                // year minus 30. A failure is logged and yob is omitted, and the user object still
                // closes normally.
                val year = Calendar.getInstance().get(Calendar.YEAR) - opt.age
                user.property("yob").value(year)
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    logTag + ": Calculate User year of birth failed" + ErrorFormat.format(e, StringBuilder(": "))
                )
            }
        }
    }

    /**
     * Tracking counts as allowed for every trackingLimit value except 1.
     */
    open fun isTrackingAllowed(): Boolean = ServiceLocator.consentManager.trackingLimit != 1

    open fun addApp(app: JsonNode) {
        app.property("bundle").value(
            ServiceLocator.contextService.application.applicationContext.packageName
        )
        val config = ServiceLocator.config
        // storeurl and name are written only when present. Keywords are joined into one string
        // with the default ", " separator.
        config.storeUrl?.let { app.property("storeurl").value(it) }
        app.property("privacypolicy").value(1)

        val appName = config.appName
        if (appName != null) {
            app.property("name").value(appName)
        }

        app.property("ver").value(config.appVersion)

        CAS.targetingOptions.keywords?.let { keywords ->
            app.property("keywords").value(keywords.joinToString())
        }
        config.categories?.let { categories ->
            app.property("cat").apply {
                open(1, "[")
                for (item in categories) value(item)
                close("]", 1, 2)
            }
        }
    }

    open fun addBannerSize(request: MediationBannerAdRequest, banner: JsonNode) {
        // Fixed sizes for the standard size ids, otherwise the requested size
        when (request.adSizeId) {
            0 -> {
                banner.property("w").value(320)
                banner.property("h").value(50)
            }
            1 -> {
                banner.property("w").value(728)
                banner.property("h").value(90)
            }
            2 -> {
                banner.property("w").value(300)
                banner.property("h").value(250)
            }
            else -> {
                // Size ids other than 0, 1 and 2 use the request's own adSize in its given units.
                banner.property("w").value(request.adSize.width)
                banner.property("h").value(request.adSize.height)
            }
        }
    }

    open fun addNativeRequest(request: MediationNativeAdRequest, imp: JsonNode) {
        imp.property("native").apply {
            open(3, "{")
            // -> Native ad Request object (json as string)
            property("request")
                .value("{\"native\":{\"ver\":\"1.2\",\"context\":1,\"privacy\":1,\"eventtrackers\":[{\"event\":1,\"methods\":[1,2]}],\"assets\":[{\"id\":1,\"title\":{\"len\":140}},{\"id\":2,\"img\":{\"type\":1,\"hmin\":50,\"wmin\":50}},{\"id\":3,\"img\":{\"type\":3,\"hmin\":200,\"wmin\":200}},{\"id\":4,\"data\":{\"type\":1,\"len\":25}},{\"id\":5,\"data\":{\"type\":2,\"len\":140}},{\"id\":6,\"data\":{\"type\":3}},{\"id\":7,\"data\":{\"type\":4}},{\"id\":8,\"data\":{\"type\":6}},{\"id\":9,\"data\":{\"type\":11,\"len\":25}},{\"id\":10,\"data\":{\"type\":12,\"len\":25}},{\"id\":11,\"video\":{\"mimes\":[\"video\\/mp4\"],\"minduration\":5,\"maxduration\":60,\"protocols\":[2,3,5,6]}}]}}")
            property("ver").value("1.2")
            close("}", 3, 5)
        }
    }

    open fun addRegsExt(regsExt: JsonNode) {

    }

    /**
     * The result is passed to HttpSender.putBody with the body; it is false only for the one
     * source subclass checked here.
     */
    open fun isStandardSource(): Boolean = this !is YandexBidSource

    companion object {
        /**
         * Writes w and h in density-independent units, rounded; for example 1080 px at density
         * 2.625 gives 411.43, so w is 411.
         */
        @JvmStatic
        fun addScreenSize(body: JsonNode) {
            val metrics = ServiceLocator.contextService.application.resources.displayMetrics
            val scale = metrics.density
            body.property("w").value((metrics.widthPixels / scale).roundToInt())
            body.property("h").value((metrics.heightPixels / scale).roundToInt())
        }
    }
}
