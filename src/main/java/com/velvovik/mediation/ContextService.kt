/*
 * Registers itself for lifecycle callbacks on the given application as soon as it is built. It
 * keeps only a weak reference to the last resumed activity, so holding the service does not keep a
 * finished activity alive.
 */
package com.velvovik.mediation

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Follows the activity that is resumed now, so that full screen ads can show over it.
 */
class ContextService(val application: Application) : Application.ActivityLifecycleCallbacks {
    /**
     * Null while no activity is resumed. activityOrNull also turns null once the activity has been
     * collected.
     */
    private var resumedActivity: WeakReference<Activity>? = null

    val activityOrNull: Activity?
        get() = resumedActivity?.get()

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        resumedActivity = WeakReference(activity)
    }

    /**
     * The reference is cleared only when the paused activity is the one held, so a pause of any
     * other activity leaves the current one in place.
     */
    override fun onActivityPaused(activity: Activity) {
        if (activityOrNull === activity) {
            resumedActivity = null
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
