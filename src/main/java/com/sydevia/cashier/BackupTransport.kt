/*
 * One method that sends a single request and returns its raw reply, throwing IOException when
 * sending fails.
 */
package com.sydevia.cashier

import java.io.IOException

/**
 * الناقل: يبعت طلب ويرجّع الرد.
 */
fun interface BackupTransport {
    @Throws(IOException::class)
    fun call(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
    ): RawReply
}
