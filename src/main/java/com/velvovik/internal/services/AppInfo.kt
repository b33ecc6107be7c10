package com.velvovik.internal.services

/**
 * ServiceLocator holds one for the whole process.
 */
class AppInfo {
    /** Null until the publisher's name is known. */
    var publisherName: String? = null
}
