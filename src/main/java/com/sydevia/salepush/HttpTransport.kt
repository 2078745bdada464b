package com.sydevia.salepush

import java.io.IOException

/**
 * One POST round trip. Throws IOException when the server can't be reached and
 * IllegalArgumentException for a malformed address.
 */
interface HttpTransport {
    @Throws(IOException::class)
    fun post(url: String, headers: Map<String, String>, body: String): HttpReply
}
