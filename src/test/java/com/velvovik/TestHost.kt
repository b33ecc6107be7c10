/*
 * Takes the host app's role in Robolectric tests: start resets the shared library state that tests
 * change, and request builds an AdRequest whose unit id and label come from the format name.
 * RecordingListener appends one event name per callback, in the order they arrive, and keeps the
 * last loaded ad and the last error, so a test can compare the whole event sequence at once.
 */
package com.velvovik

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.consent.ConsentPrefs
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.sdk.AdFormat
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment

/**
 * Does the host app's part for a test: fresh library state, in test mode, and requests whose
 * listener records what it hears.
 */
object TestHost {
    /**
     * Must run before any request is built, since AdRequest and the adapters reach contextService
     * and the shared singletons. Each test calls it in setUp, so state left by an earlier test
     * does not carry over.
     */
    fun start() {
        ServiceLocator.contextService = ContextService(RuntimeEnvironment.getApplication())
        ServiceLocator.testMode = true
        // Dropping the cached preferences makes ConsentPrefs open them again through the new
        // ContextService's application.
        ConsentPrefs.preferencesRef = null
        CAS.settings.mutedAdSounds = false
        CAS.settings.debugMode = false
        ServiceLocator.consentManager.isAppliesCOPPA = null
        ServiceLocator.consentManager.trackingLimit = 0
        ServiceLocator.config.ifa = null
    }

    /**
     * Each call returns a fresh listener with no events, bound to the current contextService.
     */
    fun listener() = RecordingListener(ServiceLocator.contextService)

    /**
     * The unit id becomes "unit-" plus the format name, for example unit-INTERSTITIAL, and the
     * label becomes "label-" plus it. The currency keeps its USD default.
     */
    fun request(
        format: AdFormat,
        listener: RecordingListener,
        size: AdSize = AdSize.BANNER,
        signalTimeoutMs: Long = 100
    ) = AdRequest(
        RuntimeEnvironment.getApplication(),
        MediationData("unit-" + format.name, "label-" + format.name, format, signalTimeoutMs = signalTimeoutMs),
        listener,
        size
    )
}

class RecordingListener(override val contextService: ContextService) : MediationAdListener {
    /**
     * A thread-safe list, with volatile fields below, because callbacks may arrive on a thread
     * other than the test's.
     */
    val events = CopyOnWriteArrayList<String>()

    @Volatile
    var loaded: MediationAdBase? = null

    @Volatile
    var error: AdError? = null

    override fun onAdLoaded(ad: MediationAdBase) {
        loaded = ad
        events += "loaded"
    }

    override fun onAdFailedToLoad(error: AdError) {
        this.error = error
        events += "failed"
    }

    override fun onAdClicked(ad: MediationAdBase) {
        events += "clicked"
    }

    override fun onAdImpression(ad: MediationAdBase) {
        events += "impression"
    }

    override fun onAdDismissed(ad: MediationAdBase) {
        events += "dismissed"
    }

    override fun onAdFailedToShow(ad: MediationAdBase, error: AdError) {
        this.error = error
        events += "failedToShow"
    }

    override fun onUserEarnedReward(ad: MediationAdBase) {
        events += "reward"
    }
}
