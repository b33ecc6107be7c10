// Stand-in for Start.io's SDK, which no registry serves: only the members that the adapters call.
// It has no ad server: it serves test ads, and only to preferences in test mode.
package com.startapp.sdk.ads.banner

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import kotlin.math.roundToInt

class BannerCreator internal constructor(
    private val format: BannerFormat,
    private val width: Int,
    private val height: Int
) {
    /**
     * A plain view of the asked size in dp, described by its format; it reports an impression
     * when attached to a window and a click when clicked.
     */
    fun create(context: Context, listener: BannerListener): View {
        val density = context.resources.displayMetrics.density
        val view = object : View(context) {
            override fun onAttachedToWindow() {
                super.onAttachedToWindow()
                listener.onImpression(this)
            }
        }
        view.layoutParams = ViewGroup.LayoutParams((width * density).roundToInt(), (height * density).roundToInt())
        view.contentDescription = format.name
        view.setBackgroundColor(Color.LTGRAY)
        view.setOnClickListener { listener.onClick(it) }
        return view
    }
}
