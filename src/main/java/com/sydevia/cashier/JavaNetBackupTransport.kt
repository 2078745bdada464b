/*
 * Sends one HTTP request per call through java.net and returns the status with the whole reply
 * body. It opens a connection, sets the method, timeouts and headers, and writes the optional
 * UTF-8 body. It then reads the status and full body into a RawReply and disconnects.
 */
package com.sydevia.cashier

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/** One round trip on java.net — the whole implementation. */
class JavaNetBackupTransport(
    private val connectTimeoutMs: Int = 8_000,
    private val readTimeoutMs: Int = 30_000,
) : BackupTransport {
    @Throws(IOException::class)
    override fun call(method: String, url: String, headers: Map<String, String>, body: String?): RawReply {
        // A bad address surfaces as IllegalArgumentException, outside the declared IOException.
        val u = try { URL(url) } catch (e: MalformedURLException) {
            throw IllegalArgumentException("bad server address: $url")
        }
        val c = u.openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = connectTimeoutMs
            c.readTimeout = readTimeoutMs
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (body != null) {
                c.doOutput = true
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = c.responseCode                       // throws IOException on no network
            // Statuses of 400 and up read the error stream, so an error reply still returns its
            // body; a null stream gives an empty array.
            val stream = if (status >= 400) c.errorStream else c.inputStream
            return RawReply(status, stream?.use { it.readBytes() } ?: ByteArray(0))
        } finally {
            c.disconnect()
        }
    }
}
