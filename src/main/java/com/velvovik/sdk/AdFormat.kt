/*
 * The ad formats; isAdView is true only for BANNER and MEDIUM_RECTANGLE.
 */
package com.velvovik.sdk

enum class AdFormat {
    BANNER,
    MEDIUM_RECTANGLE,
    INTERSTITIAL,
    REWARDED,
    NATIVE;

    val isAdView: Boolean
        get() = this == BANNER || this == MEDIUM_RECTANGLE
}
