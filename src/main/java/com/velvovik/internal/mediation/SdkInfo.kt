package com.velvovik.internal.mediation

import com.velvovik.mediation.MediationAdapter

/**
 * A mediated network, found by its id in a table of the networks that this library names.
 */
class SdkInfo private constructor(private val adapterClass: String?) {

    /**
     * The network's adapter when the build holds it, else a plain adapter with no versions, which
     * is what orEmpty asks for; every caller here asks for it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun createSdkAdapterIfSup(orEmpty: Boolean): MediationAdapter = try {
        // A class missing from the build falls back to the plain adapter. Other reflection
        // failures, such as no no-arg constructor or the wrong type, still throw.
        adapterClass?.let { Class.forName(it).getDeclaredConstructor().newInstance() as MediationAdapter }
    } catch (e: ClassNotFoundException) {
        null
    } ?: MediationAdapter()

    companion object {
        private val adapterClasses = mapOf(
            25 to "com.velvovik.adapters.yso.YsoAdapter"
        )

        // Each call builds a new SdkInfo. An id not in the table gives one with no adapter class.
        @JvmStatic
        operator fun get(net: Int): SdkInfo = SdkInfo(adapterClasses[net])
    }
}
