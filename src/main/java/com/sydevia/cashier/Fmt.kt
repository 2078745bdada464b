/*
 * Formats and parses timestamps as UTC ISO text and formats dates as day strings. Each ISO call
 * builds a fresh SimpleDateFormat, so callers never share one formatter instance.
 */
package com.sydevia.cashier

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** UTC date formatting. */
object Fmt {
    private fun newUtcFormat(): SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** Parses the first 19 characters of an ISO `yyyy-MM-dd'T'HH:mm:ss` string in UTC. */
    fun parse(s: String?): Date? {
        if (s.isNullOrBlank()) return null
        // Longer input such as trailing fractions or Z is cut to 19 characters, and unparseable
        // text yields null.
        return try { newUtcFormat().parse(s.substring(0, minOf(19, s.length))) } catch (_: Exception) { null }
    }

    /** yyyy-MM-ddTHH:mm:ss.fffffffZ. */
    fun iso(d: Date): String {
        // Milliseconds are scaled to seven digits, so 123 ms becomes ".1230000Z".
        val fraction = ((d.time % 1000).toInt() * 10_000)
        return newUtcFormat().format(d) + "." + String.format(Locale.US, "%07d", fraction) + "Z"
    }

    fun day(d: Date?): String {
        if (d == null) return "-"
        // This uses the device's default time zone, not UTC.
        return SimpleDateFormat("yyyy/MM/dd", Locale.US).format(d)
    }
}
