package com.velvovik.internal.services

import android.content.pm.ApplicationInfo
import com.velvovik.mediation.ContextService
import java.util.UUID

/**
 * The library's shared services. The app sets contextService at start, before any load.
 */
object ServiceLocator {
    /**
     * Reading it before the app sets it throws UninitializedPropertyAccessException.
     */
    lateinit var contextService: ContextService

    /** Set by the app to ask for test ads. */
    var testMode = false

    /**
     * Made once per process on first use, so it is new on each app start.
     */
    val defaultUserId: String by lazy { UUID.randomUUID().toString() }

    val appInfo = AppInfo()
    val consentManager = ConsentManager()
    val config = AdsConfig()
    val geoProvider = GeoProvider()
    val connectivity = Connectivity()

    fun isTestMode(): Boolean = testMode

    /**
     * The infix and binds tighter than !=, so this tests the masked flag.
     */
    fun isDebugBuild(): Boolean =
        contextService.application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
