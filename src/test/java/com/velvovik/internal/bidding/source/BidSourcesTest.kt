/*
 * Tests the two bid sources against a local BidServer that bids at each impression's floor, up to
 * 2.0. Each test builds a request through TestHost and starts a bid in one of two ways. One is
 * onSignalAdSuccess followed by polling until bidResponse or the listener's error is set. The
 * other is a direct fetchBid. The test then parses the OpenRTB body the server recorded last.
 * Consent and privacy inputs go into the consent preferences and ServiceLocator before a bid, so
 * each body reflects the state set just before it.
 */
package com.velvovik.internal.bidding.source

import bidserver.BidServer
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.velvovik.RecordingListener
import com.velvovik.TestHost
import com.velvovik.internal.JsonNode
import com.velvovik.internal.bidding.BidRequest
import com.velvovik.internal.consent.ConsentPrefs
import com.velvovik.internal.http.HttpSender
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.sdk.AdFormat
import java.net.InetAddress
import java.net.ServerSocket
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BidSourcesTest {
    /**
     * Never bids above 2.0: an impression whose bidfloor exceeds it gets an HTTP 204, which the
     * no-fill test triggers with a floor of 5.0.
     */
    private val server = BidServer(2.0)
    private lateinit var listener: RecordingListener

    @Before
    fun setUp() {
        TestHost.start()
        // Taken anew before each test, so the error and loaded fields the await helpers poll
        // belong to this test's calls.
        listener = TestHost.listener()
    }

    @After
    fun tearDown() {
        // JUnit makes a new test instance, and so a new server, per test; stopping it here frees
        // that server's port.
        server.close()
    }

    @Test
    fun exchangeBidForEachFormatLoadsTheAdWithItsMarkup() {
        // Set before the banner bid so its body carries the list as bcat.
        ServiceLocator.config.blockedCategories = listOf("IAB25")
        val banner = exchangeBid(AdFormat.BANNER, AdSize.BANNER)
        assertEquals(listOf("IAB25"), banner.getJSONArray("bcat").toList())
        assertEquals("cas", banner.imp.getString("displaymanager"))
        assertEquals("Android", banner.getJSONObject("device").getString("os"))
        assertEquals(0, banner.getJSONObject("regs").getInt("gdpr"))
        assertTrue(banner.getJSONObject("app").getJSONObject("ext").has("cas"))
        // The default banner size gives a 320-wide banner with position 5.
        banner.imp.getJSONObject("banner").let {
            assertEquals(320, it.getInt("w"))
            assertEquals(5, it.getInt("pos"))
        }

        // An adaptive 360x300 size is sent as a 300x250 banner, with the 360 width only as the
        // second entry of format.
        exchangeBid(AdFormat.BANNER, AdSize(360, 300, isAdaptive = true)).imp.getJSONObject("banner").let {
            assertEquals(300, it.getInt("w"))
            assertEquals(250, it.getInt("h"))
            assertEquals(360, it.getJSONArray("format").getJSONObject(1).getInt("w"))
        }
        // An interstitial is a banner impression marked instl 1 with position 7.
        exchangeBid(AdFormat.INTERSTITIAL).imp.let {
            assertEquals(1, it.getInt("instl"))
            assertEquals(7, it.getJSONObject("banner").getInt("pos"))
        }
        // A rewarded impression is sent as video with a width, flagged both by rwdd and by
        // prebid's is_rewarded_inventory.
        exchangeBid(AdFormat.REWARDED).imp.let {
            assertEquals(1, it.getInt("rwdd"))
            assertTrue(it.getJSONObject("video").has("w"))
            assertEquals(1, it.getJSONObject("ext").getJSONObject("prebid").getInt("is_rewarded_inventory"))
        }
        // A native bid has no size, so only its request and bid are read here.
        val native = TestHost.request(AdFormat.NATIVE, listener)
        val source = CasExchangeBidSource(native.data, native, server.url)
        // The exchange source gets an empty signal in every test here, and the bid request still
        // goes out.
        source.onSignalAdSuccess("")
        awaitBid(source)
        assertNotNull(source.bidResponse)
        assertEquals("1.2", body().imp.getJSONObject("native").getString("ver"))
    }

    @Test
    fun ysoBidCarriesTheSignalConsentAndInstalledSdk() {
        // Consent applies, with a TC string and 33 granted purposes; these come back as gdpr 1 and
        // consent 1 in regs.ext.
        storePrefs("IABTCF_gdprApplies" to 1, "IABTCF_TCString" to "TC-1", "IABTCF_PurposeConsents" to "1".repeat(33))
        // This 250 ms timeout is what the body reports as signal_collection_time_ms, written as a
        // string.
        val request = TestHost.request(AdFormat.BANNER, listener, signalTimeoutMs = 250)
        val source = YsoBidSource(request.data, request, server.url)
        source.onSignalAdSuccess("signal-1")
        awaitBid(source)
        assertNotNull(source.bidResponse)

        val body = body()
        val segment = body.getJSONObject("user").getJSONArray("data").getJSONObject(0)
            .getJSONArray("segment").getJSONObject(0)
        assertEquals("signal-1", segment.getString("signal"))
        assertEquals("250", segment.getString("signal_collection_time_ms"))
        body.getJSONObject("regs").getJSONObject("ext").let {
            assertEquals(1, it.getInt("gdpr"))
            assertEquals(1, it.getInt("consent"))
            assertEquals("TC-1", it.getString("tcf_consent_string"))
        }
        val installed = body.getJSONObject("app").getJSONObject("publisher").getJSONObject("ext")
            .getJSONObject("installed_sdk")
        // Every part of the installed SDK version is asserted as zero here.
        assertEquals("""{"major":0,"minor":0,"micro":0}""", installed.getJSONObject("sdk_version").toString())
        assertEquals("cas_ai_mediation", body.imp.getString("displaymanager"))
        // Unlike the exchange body, this one has no format list in banner and a different display
        // manager.
        assertFalse(body.imp.getJSONObject("banner").has("format"))
        assertFalse(source.isStandardSource())
    }

    @Test
    fun floorAboveTheMaximumIsNoFillAndADeadEndpointIsANetworkError() {
        val request = TestHost.request(AdFormat.INTERSTITIAL, listener)
        // 5.0 is above the server's maximum of 2.0, so it answers 204 and the listener gets
        // NO_FILL.
        request.floor = 5.0
        CasExchangeBidSource(request.data, request, server.url).onSignalAdSuccess("")
        awaitFailure(listener)
        assertSame(AdError.NO_FILL, listener.error)

        // Binding port 0 takes a free loopback port, and closing the socket at once leaves that
        // port with nothing listening.
        val deadPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // A second listener keeps the first failure from satisfying the next await.
        val other = TestHost.listener()
        val second = TestHost.request(AdFormat.INTERSTITIAL, other)
        val url = "http://" + InetAddress.getLoopbackAddress().hostAddress + ":" + deadPort + "/bid"
        CasExchangeBidSource(second.data, second, url).onSignalAdSuccess("")
        awaitFailure(other)
        // A failed connection is reported with code 9, apart from the no-fill above.
        assertEquals(9, other.error!!.code)
    }

    @Test
    fun bidFloorIsCutToCentsAndNeverBelowOneCent() {
        val request = TestHost.request(AdFormat.BANNER, listener)
        val source = YsoBidSource(request.data, request, server.url)
        // 1.239 is cut, not rounded, to 1.23; rounding would give 1.24.
        request.floor = 1.239
        assertEquals(1.23, impression(source).getDouble("bidfloor"), 0.0)
        // 0.005 cuts to 0.00 and is then raised to the one-cent minimum.
        request.floor = 0.005
        assertEquals(0.01, impression(source).getDouble("bidfloor"), 0.0)
    }

    @Test
    fun regsLeaveOutWhatIsUnknownAndParseTheGppSections() {
        val request = TestHost.request(AdFormat.BANNER, listener)
        val source = YsoBidSource(request.data, request, server.url)
        // body() is read right after fetchBid returns, so the request has been sent by then; with
        // nothing stored, regs leaves out coppa, gpp and us_privacy.
        source.fetchBid(server.url)
        body().getJSONObject("regs").let {
            assertFalse(it.has("coppa"))
            assertFalse(it.has("gpp"))
            assertFalse(it.has("us_privacy"))
        }

        ServiceLocator.consentManager.isAppliesCOPPA = true
        // From the section list 2_x_7, the numbers 2 and 7 are kept and x is dropped; us_privacy
        // is written both in regs and in regs.ext.
        storePrefs("IABGPP_HDR_GppString" to "GPP-1", "IABGPP_GppSID" to "2_x_7", "IABUSPrivacy_String" to "1YNN")
        source.fetchBid(server.url)
        body().getJSONObject("regs").let {
            assertEquals(1, it.getInt("coppa"))
            assertEquals("GPP-1", it.getString("gpp"))
            assertEquals(listOf(2, 7), it.getJSONArray("gpp_sid").toList())
            assertEquals("1YNN", it.getString("us_privacy"))
            assertEquals("1YNN", it.getJSONObject("ext").getString("us_privacy"))
        }

        // When no section is a number, gpp_sid is left out rather than sent empty.
        storePrefs("IABGPP_GppSID" to "x")
        source.fetchBid(server.url)
        assertFalse(body().getJSONObject("regs").has("gpp_sid"))
    }

    @Test
    fun advertisingIdIsWithheldWhileTrackingIsLimited() {
        ServiceLocator.config.ifa = "ifa-1"
        val request = TestHost.request(AdFormat.BANNER, listener)
        val source = YsoBidSource(request.data, request, server.url)
        source.fetchBid(server.url)
        assertEquals("ifa-1", body().getJSONObject("device").getString("ifa"))

        // A nonzero tracking limit removes ifa from device, and user.id then differs from the
        // advertising id.
        ServiceLocator.consentManager.trackingLimit = 1
        source.fetchBid(server.url)
        assertFalse(body().getJSONObject("device").has("ifa"))
        assertNotEquals("ifa-1", body().getJSONObject("user").getString("id"))
    }

    @Test
    fun exchangeTracksUnlessTheFirstPurposeIsDenied() {
        val request = TestHost.request(AdFormat.BANNER, listener)
        val source = CasExchangeBidSource(request.data, request, server.url)
        // Tracking is allowed when no purpose consents are stored.
        assertTrue(source.isTrackingAllowed())
        // Only the first purpose decides: "01" denies tracking and "10" allows it.
        storePrefs("IABTCF_PurposeConsents" to "01")
        assertFalse(source.isTrackingAllowed())
        storePrefs("IABTCF_PurposeConsents" to "10")
        assertTrue(source.isTrackingAllowed())
    }

    @Test
    fun sdkVersionPartsThatAreMissingOrNotNumbersAreZero() {
        // "7.2" has no micro part and the micro part of "1.2.3-beta" is not a number, so both give
        // micro 0.
        assertEquals("""{"v":{"major":7,"minor":2,"micro":0}}""", write { YsoBidSource.writeSdkVersion(it.property("v"), "7.2") })
        assertEquals("""{"v":{"major":1,"minor":2,"micro":0}}""", write { YsoBidSource.writeSdkVersion(it.property("v"), "1.2.3-beta") })
    }

    @Test
    fun networkErrorsKeepTheClassNameForSslAndTheWholeErrorOtherwise() {
        val request = TestHost.request(AdFormat.BANNER, listener)
        // The server has no context for /none and answers 404; the error has code 0 and the whole
        // exception text as its message.
        YsoBidSource(request.data, request, server.url).fetchBid(server.url.replace("/bid", "/none"))
        assertEquals(0, listener.error!!.code)
        assertEquals("java.io.IOException: HTTP code 404", listener.error!!.message)

        // Speaking https to a plain HTTP server fails the handshake, and then the message is only
        // an SSL exception's simple class name.
        YsoBidSource(request.data, request, server.url).fetchBid(server.url.replace("http:", "https:"))
        assertEquals(0, listener.error!!.code)
        assertTrue(listener.error!!.message!!.matches(Regex("SSL\\w*Exception")))
    }

    @Test
    fun onlyAStandardSourceNamesTheOpenRtbVersion() {
        val standard = Request.Builder().url(server.url)
        // The last argument marks a standard source; only that source gets the x-openrtb-version
        // header, 2.5.
        HttpSender.putBody(standard, "{}", true)
        assertEquals("2.5", standard.build().header("x-openrtb-version"))
        val other = Request.Builder().url(server.url)
        HttpSender.putBody(other, "{}", false)
        assertNull(other.build().header("x-openrtb-version"))
    }

    /** Runs the exchange job for one request: the bid, then loading its content. */
    private fun exchangeBid(format: AdFormat, size: AdSize = AdSize.BANNER): JSONObject {
        // Its own listener, so the loaded check below sees only this job's ad.
        val listener = TestHost.listener()
        val request = TestHost.request(format, listener, size)
        // 1.25 is under the maximum, so the server bids exactly 1.25, and the AUCTION_PRICE macro
        // in its markup must come back as 1.25.
        request.floor = 1.25
        val source = CasExchangeBidSource(request.data, request, server.url)
        source.onSignalAdSuccess("")
        awaitBid(source)
        val body = body()
        source.loadAdContent(request, request.floor, 1000)
        assertSame(source, listener.loaded)
        assertEquals("""<div data-price="1.25">Test ad</div>""", request.adMarkup)
        // The loss URL keeps its AUCTION_LOSS macro unreplaced, unlike the price in the markup.
        assertTrue((request.getParameter("cas_loss_url") as String).endsWith("reason=\${AUCTION_LOSS}"))
        // cas_exchange_w must equal the width sent in banner, or for rewarded in video.
        val size = body.imp.optJSONObject("banner") ?: body.imp.getJSONObject("video")
        assertEquals(size.getInt("w"), request.getParameter("cas_exchange_w"))
        return body
    }

    private fun awaitBid(source: BidRequest) = await { source.bidResponse != null }

    private fun awaitFailure(listener: RecordingListener) = await { listener.error != null }

    /**
     * Polls every 10 ms for up to 10 seconds, then asserts done, so a timeout fails the test
     * instead of passing.
     */
    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    /**
     * Only the most recent request is kept, so it is read right after the bid it belongs to.
     */
    private fun body() = JSONObject(server.lastBody!!)

    private val JSONObject.imp: JSONObject
        get() = getJSONArray("imp").getJSONObject(0)

    /**
     * Gives the elements as Any, so they compare equal to plain lists of strings or ints.
     */
    private fun org.json.JSONArray.toList() = (0 until length()).map { get(it) }

    /**
     * Writes only the impression object through addImpression, so bidfloor is checked without
     * sending a bid.
     */
    private fun impression(source: YsoBidSource) = JSONObject(write { source.addImpression(it) })

    /**
     * Wraps the block's output in an opened and closed object, so the text parses as one JSON
     * object.
     */
    private fun write(block: (JsonNode) -> Unit): String {
        val node = JsonNode().open(3, "{")
        block(node)
        return node.close("}", 3, 5).out.toString()
    }

    private fun storePrefs(vararg values: Pair<String, Any>) {
        val editor = ConsentPrefs.getPreferences().edit()
        for ((key, value) in values) {
            // Ints go in with putInt and every other value as its string; commit writes at once,
            // so the next bid reads them.
            if (value is Int) editor.putInt(key, value) else editor.putString(key, value.toString())
        }
        editor.commit()
    }
}
