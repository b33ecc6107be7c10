package com.velvovik.internal.bidding

import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdContentRequest
import java.util.UUID
import kotlin.concurrent.thread
import okhttp3.Request
import org.json.JSONObject

/**
 * A bid for one ad request from one source. A won bid is the ad that its request reports; drawing
 * its markup is the work of the app's renderer.
 */
abstract class BidRequest(
    data: MediationData,
    val request: AdRequest,
    val endpoint: String,
    val requestType: Int
) : MediationAdBase() {
    val adUnit = data
    /**
     * This id is new for each bid and fills the AUCTION_ID macro of the response's notice URLs.
     */
    val requestId = UUID.randomUUID().toString()
    val logTag = javaClass.simpleName + " " + data.label
    var signal = ""

    /**
     * Volatile because onResponse writes it on the fetch thread and loadAdContent reads it on
     * whatever thread asks.
     */
    @Volatile
    var bidResponse: BidResponse? = null

    val unitId: String
        get() = request.unitId

    abstract fun fetchBid(endpoint: String)

    /**
     * Starts the bid off the main thread; a source that needs no signal is started with "".
     */
    open fun onSignalAdSuccess(signalData: String) {
        signal = signalData
        // fetchBid runs on its own named thread, so it may block on the network. Its result
        // arrives off the main thread.
        thread(name = logTag) { fetchBid(endpoint) }
    }

    fun newRequest(endpoint: String): Request.Builder {
        val builder = Request.Builder().url(endpoint)
        // The header is left off when no user agent is known.
        ServiceLocator.config.userAgent?.let { builder.header("User-Agent", it) }
        return builder
    }

    /**
     * The first bid of the first seat becomes the response; no body or no bid is no fill.
     */
    fun onResponse(body: String?) {
        if (body == null) {
            request.onFailure(AdError.NO_FILL)
            return
        }
        // A malformed body throws JSONException to the caller.
        val json = JSONObject(body)
        // Example: {"seatbid":[{"bid":[{"price":1.5}]}]} gives that inner object. An empty seatbid
        // or bid array is no fill.
        val bid = json.optJSONArray("seatbid")?.optJSONObject(0)?.optJSONArray("bid")?.optJSONObject(0)
        if (bid == null) {
            request.onFailure(AdError.NO_FILL)
            return
        }
        // When the body has no cur, the currency falls back to the ad unit's, which is USD unless
        // set.
        bidResponse = BidResponse(bid, requestId, json.optString("cur", adUnit.currency))
    }

    /**
     * Reports this bid itself as the loaded ad, but only once a response has been stored.
     */
    open fun loadAdContent(request: MediationAdContentRequest, bidFloor: Double, timeoutMs: Int) {
        if (bidResponse != null) {
            request.onSuccess(this)
        } else {
            request.onFailure(AdError.NO_FILL)
        }
    }
}
