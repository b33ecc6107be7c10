package com.cleversolutions.ads

/**
 * This is a data class, so AdRequest.adSizeId matches by equality. Any AdSize(320, 50) counts as
 * BANNER, but an adaptive or inline one with those sides does not.
 */
data class AdSize(
    val width: Int,
    val height: Int,
    val isAdaptive: Boolean = false,
    val isInline: Boolean = false
) {
    /**
     * The largest standard size that fits within this one, or null when none does.
     */
    fun findClosestSize(): AdSize? = listOf(MEDIUM_RECTANGLE, LEADERBOARD, BANNER)
        .firstOrNull { it.width <= width && it.height <= height }

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        @JvmField
        val LEADERBOARD = AdSize(728, 90)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
