package com.velvovik.mediation

/**
 * A network's adapter; the plain one stands for a network that the build does not hold.
 */
open class MediationAdapter {
    /**
     * Empty strings stand for unknown versions; a network's adapter overrides them.
     */
    open val sdkVersion: String = ""
    open val adapterVersion: String = ""
}
