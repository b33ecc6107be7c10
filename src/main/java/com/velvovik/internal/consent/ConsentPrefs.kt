/*
 * Caches the default SharedPreferences behind a weak reference, and opens them again through the
 * application context whenever the reference is unset or has been cleared.
 */
package com.velvovik.internal.consent

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.velvovik.internal.services.ServiceLocator
import java.lang.ref.WeakReference

/**
 * The app's default preferences, where consent platforms keep the IAB keys.
 */
object ConsentPrefs {
    /**
     * Setting this to null, as TestHost.start does, makes the next lookup open the preferences
     * afresh.
     */
    var preferencesRef: WeakReference<SharedPreferences>? = null

    @Suppress("DEPRECATION")
    fun getPreferences(): SharedPreferences = preferencesRef?.get()
        ?: PreferenceManager.getDefaultSharedPreferences(
            ServiceLocator.contextService.application.applicationContext
        ).also { preferencesRef = WeakReference(it) }
}
