package com.sydevia.salepush

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/** One POST round trip on java.net — the whole implementation. */
class JavaNetTransport(
    private val connectTimeoutMs: Int = 8_000,
    private val readTimeoutMs: Int = 30_000,
) : HttpTransport {
    @Throws(IOException::class)
    override fun post(url: String, headers: Map<String, String>, body: String): HttpReply {
        // A malformed address becomes IllegalArgumentException, not IOException, so the pusher
        // reports BadConfig rather than Offline.
        val u = try { URL(url) } catch (e: MalformedURLException) {
            throw IllegalArgumentException("bad server address: $url")
        }
        val c = u.openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.connectTimeout = connectTimeoutMs
            c.readTimeout = readTimeoutMs
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = c.responseCode                       // throws IOException on no network
            // At 400 and above the body comes from errorStream, which can be null; the reply then
            // carries an empty body.
            val stream = if (status >= 400) c.errorStream else c.inputStream
            return HttpReply(status, stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: "")
        } finally {
            c.disconnect()
        }
    }
}
