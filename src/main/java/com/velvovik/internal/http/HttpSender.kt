package com.velvovik.internal.http

import android.util.Log
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.bidding.BidRequest
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object HttpSender {
    /**
     * One client for every bid, so all bids share its connection pool.
     */
    private val client = OkHttpClient()

    /**
     * Posts the JSON; a standard OpenRTB source also names the protocol version in a header.
     */
    fun putBody(builder: Request.Builder, json: String, standard: Boolean) {
        // The body is JSON in UTF-8.
        builder.post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
        if (standard) {
            builder.header("x-openrtb-version", "2.5")
        }
    }

    /**
     * Returns the body of a 200 answer, or null for 204 (no bid); other codes throw.
     */
    fun send(builder: Request.Builder, bid: BidRequest): String? {
        // execute blocks, so call this off the main thread. use closes the response on every path,
        // including the throw for an unexpected code.
        client.newCall(builder.build()).execute().use { response ->
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", bid.logTag + ": HTTP code " + response.code)
            }
            return when (response.code) {
                204 -> null
                // A 200 without a body also gives null, the same as no bid.
                200 -> response.body?.string()
                else -> throw IOException("HTTP code " + response.code)
            }
        }
    }
}
