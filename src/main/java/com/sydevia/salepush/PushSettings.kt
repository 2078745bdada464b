package com.sydevia.salepush

/**
 * Exposes read-only values; nothing in this interface changes them.
 */
interface PushSettings {
    /** Backend base URL, e.g. "https://pos.example". */
    val baseUrl: String
    /** Device key. */
    val deviceKey: String
}
