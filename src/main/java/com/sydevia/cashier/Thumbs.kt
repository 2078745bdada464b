package com.sydevia.cashier

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import kotlin.math.max

/** In-memory product-thumbnail cache. Bitmaps are keyed on
 *  code+version+size, so a changed version or a different size gets its own
 *  entry. Sampled decodes (inSampleSize) keep memory use low. No Android
 *  context needed. */
internal object Thumbs {
    // Cap by memory (bytes), not by entry count.
    private const val MAX_BYTES = 24 * 1024 * 1024
    // 1/4 of heap max, capped at MAX_BYTES; a non-positive result falls back
    // to MAX_BYTES.
    private val cache = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 4).toInt().let {
            // With a 256 MiB heap a quarter is 64 MiB, so the cap is 24 MiB.
            if (it < 1 || it >= MAX_BYTES) MAX_BYTES else it
        }
    ) {
        // Counting byteCount makes the LruCache limit a byte budget.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun get(code: String, version: String, sizePx: Int,
            decode: () -> ByteArray?): Bitmap? {
        val key = code + '|' + version + '|' + sizePx
        cache[key]?.let { return it }
        // A null or undecodable source is not cached, so a later call retries the decode.
        val bmp = sample(decode() ?: return null, sizePx) ?: return null
        cache.put(key, bmp)   // LruCache is thread-safe; last put wins on a race
        return bmp
    }

    /** Two-pass sampled decode, never holding the full-size Bitmap. */
    fun sample(source: ByteArray, sizePx: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        val target = sizePx.coerceAtLeast(1) * 2   // 2x the requested size
        var sample = 1
        // The decoded longest side stays at least target. For a 1000px image and sizePx 100,
        // target is 200, and sample stops at 4, giving 250px.
        while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= target) sample *= 2
        return try {
            BitmapFactory.decodeByteArray(
                source, 0, source.size,
                BitmapFactory.Options().apply { inSampleSize = sample })
        } catch (t: Throwable) {
            null
        }
    }

    // Cache occupancy and reset.
    internal fun size(): Int = cache.size()
    internal fun clear() = cache.evictAll()
}
