/*
 * Drives the Start.io adapters and both bid sources as a host app would, under Robolectric,
 * printing callbacks instead of asserting them. The one listener keeps the last loaded ad, and the
 * native step reads it right after constructing its loader, so that step relies on the load
 * calling back before the constructor returns. Test mode is on in ServiceLocator for the ads, off
 * for one banner load, then on again. The bid part runs against a local BidServer capped at 3.0
 * and polls each source until its bid arrives.
 */
package example

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import bidserver.BidServer
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.startapp.sdk.adsbase.StartAppAd
import com.velvovik.adapters.startio.StartAppBannerAd
import com.velvovik.adapters.startio.StartAppNativeAdContent
import com.velvovik.adapters.startio.StartAppNativeLoader
import com.velvovik.adapters.startio.StartAppScreenAd
import com.velvovik.internal.bidding.BidRequest
import com.velvovik.internal.bidding.source.CasExchangeBidSource
import com.velvovik.internal.bidding.source.YsoBidSource
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.nativead.NativeAdAssetViews
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The library driven as its host app would drive it, with Robolectric as the Android host.
 * Run with `mvn -B test -Dtest=Example`; it prints what happens and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val application = RuntimeEnvironment.getApplication()

    /** The app's listener: it prints every callback, and keeps the last ad loaded. */
    private val listener = object : MediationAdListener {
        // The same context service is installed in ServiceLocator at the start of run.
        override val contextService = ContextService(application)
        // Written by onAdLoaded; the native step casts it to StartAppNativeAdContent.
        var loaded: MediationAdBase? = null

        override fun onAdLoaded(ad: MediationAdBase) {
            loaded = ad
            println("  loaded: " + ad.javaClass.simpleName)
        }

        override fun onAdFailedToLoad(error: AdError) =
            println("  failed to load: code " + error.code + ", " + error.message)

        override fun onAdClicked(ad: MediationAdBase) = println("  clicked")

        override fun onAdImpression(ad: MediationAdBase) = println("  impression")

        override fun onAdDismissed(ad: MediationAdBase) = println("  dismissed")

        override fun onAdFailedToShow(ad: MediationAdBase, error: AdError) =
            println("  failed to show: code " + error.code)

        override fun onUserEarnedReward(ad: MediationAdBase) = println("  reward earned")
    }

    /**
     * Each request's id comes from the lowercased format name, with a 200 ms signal timeout.
     */
    private fun request(format: AdFormat, size: AdSize = AdSize.BANNER) = AdRequest(
        application,
        MediationData("example-" + format.name.lowercase(), "Example " + format.name, format, signalTimeoutMs = 200),
        listener,
        size
    )

    @Test
    fun run() {
        // The app's start: the library's services, test ads, and a resumed activity.
        ServiceLocator.contextService = listener.contextService
        // The Start.io classes here serve ads only to preferences in test mode, so this has to be
        // on before any load.
        ServiceLocator.testMode = true
        // A set-up activity gives the banner view a window to attach to.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        println("Banner")
        val bannerRequest = request(AdFormat.BANNER)
        val banner = StartAppBannerAd()
        // loadAdUI comes before createView, which returns the view to show.
        banner.loadAdUI(bannerRequest)
        val view = banner.createView(bannerRequest, listener)
        println("  view: " + view.layoutParams.width + "x" + view.layoutParams.height + " px")
        activity.setContentView(view)
        // Idling the main looper lets attachment callbacks run; the banner view reports its
        // impression on attach and a click on performClick.
        shadowOf(Looper.getMainLooper()).idle()
        view.performClick()

        println("Interstitial")
        val interstitial = StartAppScreenAd(request(AdFormat.INTERSTITIAL), StartAppAd.AdMode.AUTOMATIC)
        println("  creative id: " + interstitial.creativeId)
        interstitial.showScreen(listener)

        println("Rewarded")
        StartAppScreenAd(request(AdFormat.REWARDED), StartAppAd.AdMode.REWARDED_VIDEO).showScreen(listener)

        println("Native")
        val nativeRequest = request(AdFormat.NATIVE)
        nativeRequest.floor = 0.5
        // Constructing the loader starts the load; the result arrives through listener.onAdLoaded
        // and is read on the next line.
        StartAppNativeLoader(nativeRequest)
        val content = listener.loaded as StartAppNativeAdContent
        println("  headline: " + content.headline + ", cpm " + content.costPerMille + ", icon " + content.iconUri)
        val headline = TextView(activity)
        val root = FrameLayout(activity).apply { addView(headline) }
        val assets = NativeAdAssetViews(null, mutableListOf(headline))
        // The headline is the clickable asset, so once it is registered here its performClick
        // reports a click; onDetachFromView undoes the registration.
        content.onRenderedInView(root, root, assets, listener)
        headline.performClick()
        content.onDetachFromView(root, root, assets)

        println("Not in test mode")
        // The Start.io banner request answers with no fill when test mode is off, so this load
        // takes the failure path.
        ServiceLocator.testMode = false
        StartAppBannerAd().loadAdUI(request(AdFormat.BANNER))
        ServiceLocator.testMode = true

        // use closes the server when the block ends.
        BidServer(maxPrice = 3.0).use { server ->
            println("Exchange bid")
            val exchangeRequest = request(AdFormat.BANNER, AdSize(360, 300, isAdaptive = true))
            // 1.5 is under the maximum of 3.0, so the server bids 1.5.
            exchangeRequest.floor = 1.5
            val exchange = CasExchangeBidSource(exchangeRequest.data, exchangeRequest, server.url)
            exchange.onSignalAdSuccess("")
            awaitBid(exchange)
            println("  sent: " + server.lastBody)
            exchange.loadAdContent(exchangeRequest, exchangeRequest.floor, 1000)
            println("  ad markup: " + exchangeRequest.adMarkup)
            println("  loss url: " + exchangeRequest.getParameter("cas_loss_url"))

            println("YSO bid")
            val ysoRequest = request(AdFormat.INTERSTITIAL)
            val yso = YsoBidSource(ysoRequest.data, ysoRequest, server.url)
            yso.onSignalAdSuccess("example-signal")
            awaitBid(yso)
            println("  sent: " + server.lastBody)
        }
    }

    /** Waits for the bid that onSignalAdSuccess started off the main thread, and prints its price. */
    private fun awaitBid(source: BidRequest) {
        // Unlike the test's await, this gives up silently after 10 seconds and then prints null as
        // the price.
        val deadline = System.currentTimeMillis() + 10_000
        while (source.bidResponse == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
        }
        println("  bid price: " + source.bidResponse?.obj?.optDouble("price"))
    }
}
