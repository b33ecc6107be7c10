/*
 * Checks the StartApp adapters end to end under Robolectric. Each adapter is driven through
 * TestHost requests, and results are read from a RecordingListener's event list. In test mode the
 * ads load at once: banners report an impression once attached, and then clicks. Screen ads report
 * impression, reward and dismissal during showScreen, and native content reports clicks only while
 * rendered. Outside test mode, every adapter reports NO_FILL. Other tests pin how StartAppUtils
 * maps errors and resets the auto-load limits, which the tests set through reflection.
 */
package com.velvovik.adapters.startio

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.startapp.sdk.ads.nativead.NativeAdDetails
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.remoteconfig.MetaData
import com.velvovik.RecordingListener
import com.velvovik.TestHost
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.nativead.NativeAdAssetViews
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartAppAdaptersTest {
    /**
     * Replaced in setUp before each test, so its event list starts empty.
     */
    private lateinit var listener: RecordingListener

    @Before
    fun setUp() {
        TestHost.start()
        listener = TestHost.listener()
    }

    @Test
    fun bannerLoadsAViewThatReportsImpressionAndClick() {
        // Each pass uses its own listener, so the event list holds only that format's events.
        for ((format, size) in listOf(AdFormat.BANNER to AdSize.BANNER, AdFormat.MEDIUM_RECTANGLE to AdSize.MEDIUM_RECTANGLE)) {
            val listener = TestHost.listener()
            val request = TestHost.request(format, listener, size)
            val banner = StartAppBannerAd()
            banner.loadAdUI(request)
            // Loading completes within loadAdUI: the banner itself must already be reported as
            // loaded.
            assertSame(banner, listener.loaded)

            val view = banner.createView(request, listener)
            // The view is expected to take the request's dp-to-pixel layout, so both sides use the
            // same density.
            assertEquals(request.createAdaptiveAdLayout().width, view.layoutParams.width)
            assertEquals(request.createAdaptiveAdLayout().height, view.layoutParams.height)
            // MEDIUM_RECTANGLE is expected to be described as MREC.
            assertEquals(if (format == AdFormat.BANNER) "BANNER" else "MREC", view.contentDescription)
            Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
            // Pending main-looper tasks run here, after the view is attached and before the click,
            // and the expected order is loaded, impression, clicked.
            shadowOf(Looper.getMainLooper()).idle()
            view.performClick()
            assertEquals(listOf("loaded", "impression", "clicked"), listener.events)
        }
    }

    @Test
    fun interstitialShowsAndIsNotReadyAfterDestroy() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The activity set up above is resumed, so ContextService holds it, and the screen ad has
        // an activity to show over.
        assertSame(activity, listener.contextService.activityOrNull)
        val ad = StartAppScreenAd(TestHost.request(AdFormat.INTERSTITIAL, listener), StartAppAd.AdMode.AUTOMATIC)
        assertSame(ad, listener.loaded)
        // The creative id is expected to be the unit id with a "test-" prefix.
        assertEquals("test-unit-INTERSTITIAL", ad.creativeId)

        ad.showScreen(listener)
        // The whole show happens inside showScreen, ending in dismissed.
        assertEquals(listOf("loaded", "impression", "dismissed"), listener.events)

        // After destroy, a second show must fail with the shared NOT_READY instance, which is
        // checked by identity.
        ad.destroy()
        ad.showScreen(listener)
        assertSame(AdError.NOT_READY, listener.error)
    }

    @Test
    fun rewardedShowEarnsTheReward() {
        val ad = StartAppScreenAd(TestHost.request(AdFormat.REWARDED, listener), StartAppAd.AdMode.REWARDED_VIDEO)
        ad.showScreen(listener)
        // The reward is expected between the impression and the dismissal.
        assertEquals(listOf("loaded", "impression", "reward", "dismissed"), listener.events)
    }

    @Test
    fun nativeContentComesFromTheAdAndReportsClicksWhileRendered() {
        val request = TestHost.request(AdFormat.NATIVE, listener)
        // The floor set on the request is expected back as the content's costPerMille, with
        // revenuePrecision 2.
        request.floor = 1.5
        // Sizes are given as width x height strings, and the images must come back as bitmaps of
        // exactly these sizes.
        request.setParameter("native_media_size", "1200x628")
        request.setParameter("native_icon_size", "72x72")
        // Built only for its effect: the loader reports the content to the listener as soon as it
        // is constructed.
        StartAppNativeLoader(request)
        val content = listener.loaded as StartAppNativeAdContent
        assertEquals("Test ad", content.headline)
        assertEquals("Install", content.callToAction)
        assertEquals(4.5, content.starRating!!, 0.0)
        assertEquals(1.5, content.costPerMille, 0.0)
        assertEquals(2, content.revenuePrecision)
        assertEquals(listOf(1200, 628), size(content.mediaImage))
        assertEquals(listOf(72, 72), size(content.icon))

        val context = RuntimeEnvironment.getApplication()
        val media = FrameLayout(context).apply { addView(ImageView(context)) }
        val button = Button(context)
        val root = FrameLayout(context)
        val assets = NativeAdAssetViews(media, mutableListOf(button))
        // Root serves as both the view and the container. The clicks on the button and on the
        // media view's child count while rendered. The click after detach must add no event, so
        // exactly two clicked entries are expected.
        content.onRenderedInView(root, root, assets, listener)
        button.performClick()
        media.getChildAt(0).performClick()
        content.onDetachFromView(root, root, assets)
        button.performClick()
        assertEquals(listOf("loaded", "impression", "clicked", "clicked"), listener.events)
    }

    @Test
    fun everyAdapterReportsNoFillOutsideTestModeAndClearsTheAutoLoadLimits() {
        // With test mode off, every load below must fail, and only with the shared NO_FILL.
        ServiceLocator.testMode = false
        val loads = listOf<(RecordingListener) -> Unit>(
            { StartAppBannerAd().loadAdUI(TestHost.request(AdFormat.BANNER, it)) },
            { StartAppScreenAd(TestHost.request(AdFormat.INTERSTITIAL, it), StartAppAd.AdMode.AUTOMATIC) },
            { StartAppScreenAd(TestHost.request(AdFormat.REWARDED, it), StartAppAd.AdMode.REWARDED_VIDEO) },
            { StartAppNativeLoader(TestHost.request(AdFormat.NATIVE, it)) }
        )
        for (load in loads) {
            // The limits are set above zero before each load, so the checks after it show that the
            // load itself reset them.
            setAutoLoadLimits(3)
            val listener = TestHost.listener()
            load(listener)
            assertEquals(listOf("failed"), listener.events)
            assertSame(AdError.NO_FILL, listener.error)
            assertEquals(0, MetaData.E().Y())
            assertEquals(0, MetaData.E().Z())
        }
    }

    @Test
    fun toAdErrorChecksBelowFloorFirstThenTheMessage() {
        // Being below the floor takes precedence over any message, giving code 3 even for a
        // message that otherwise maps to no fill.
        assertEquals(3, StartAppUtils.toAdError("Empty Response 204", true).code)
        // A null message with no floor flag gives a generic error: code 0 and no message.
        StartAppUtils.toAdError(null, false).let {
            assertEquals(0, it.code)
            assertNull(it.message)
        }
        // A null below-floor flag counts as not below the floor. Both "Error 204" and "Empty" map
        // to the shared NO_FILL.
        assertSame(AdError.NO_FILL, StartAppUtils.toAdError("Error 204", null))
        assertSame(AdError.NO_FILL, StartAppUtils.toAdError("Empty", false))
        // Code 10 stands for serving disabled.
        assertEquals(10, StartAppUtils.toAdError("serving ads disabled", false).code)
        // An unrecognised message keeps code 0 and is passed through as the error message.
        StartAppUtils.toAdError("timeout", false).let {
            assertEquals(0, it.code)
            assertEquals("timeout", it.message)
        }
    }

    @Test
    fun resetAutoLoadLimitsZeroesEachCounterThatIsSet() {
        // Only one counter is set above zero, so the test shows that the reset treats each counter
        // on its own.
        setAutoLoadLimits(0)
        setAutoLoadLimit("stopAutoLoadPreCacheAmount", 2)
        StartAppUtils.resetAutoLoadLimits()
        assertEquals(0, MetaData.E().Y())
        assertEquals(0, MetaData.E().Z())
    }

    @Test
    fun nativeAdWithoutIconShowsItsImageAsTheIcon() {
        // Built directly from details that have empty text fields and a single image URL. The
        // asserts expect empty text to read as null, no media content, and that URL to become
        // iconUri.
        val content = StartAppNativeAdContent(
            NativeAdDetails("", "Body", "", false, 0f, "https://example.com/i.png", null, null, null),
            "unit",
            RuntimeEnvironment.getApplication()
        )
        assertNull(content.headline)
        assertNull(content.callToAction)
        assertNull(content.starRating)
        assertEquals(false, content.hasMediaContent)
        assertEquals("https://example.com/i.png", content.iconUri.toString())
        assertNull(content.mediaImageUri)
    }

    @Test
    fun unknownOrMissingImageSizesTakeTheDefaults() {
        val request = TestHost.request(AdFormat.NATIVE, listener)
        // An unrecognised media size string and an absent icon size are expected to fall back to
        // 340x340 media and a 150x150 icon.
        request.setParameter("native_media_size", "1x1")
        StartAppNativeLoader(request)
        val content = listener.loaded as StartAppNativeAdContent
        assertEquals(listOf(340, 340), size(content.mediaImage))
        assertEquals(listOf(150, 150), size(content.icon))
    }

    /**
     * Works only for a BitmapDrawable; any other drawable, or null, fails the cast.
     */
    private fun size(drawable: Drawable?): List<Int> =
        (drawable as BitmapDrawable).bitmap.let { listOf(it.width, it.height) }

    private fun setAutoLoadLimits(value: Int) {
        setAutoLoadLimit("stopAutoLoadAmount", value)
        setAutoLoadLimit("stopAutoLoadPreCacheAmount", value)
    }

    private fun setAutoLoadLimit(name: String, value: Int) {
        // Writes the private int field of that name on the object that MetaData.E() returns,
        // through reflection.
        MetaData::class.java.getDeclaredField(name).apply { isAccessible = true }.setInt(MetaData.E(), value)
    }
}
