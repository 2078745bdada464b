package com.sydevia.cashier

import android.util.Base64

/**
 * Base64 of the trimmed UTF-8 code, without padding or line breaks, made path-safe.
 */
object StorefrontKey {
    /**
     * Surrounding spaces are ignored, so " ab" and "ab" both give "YWI".
     */
    fun of(code: String): String {
        val b = Base64.encodeToString(code.trim().toByteArray(Charsets.UTF_8), Base64.NO_PADDING or Base64.NO_WRAP)
        // Swapping '+' and '/' keeps the key a single path segment.
        return b.replace('+', '-').replace('/', '_')
    }
}
