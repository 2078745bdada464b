package com.sydevia.cashier

/**
 * A bare HTTP response: the status code and the body bytes; [text] decodes
 * them as UTF-8.
 */
class RawReply(val status: Int, val bytes: ByteArray) {
    /**
     * Decoded again on every read; invalid UTF-8 is replaced rather than thrown.
     */
    val text get() = String(bytes, Charsets.UTF_8)
}
