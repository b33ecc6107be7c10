package com.velvovik.mediation.core

/**
 * A loader that starts loading when it is built and reports to its request.
 */
interface MediationAdLoader
