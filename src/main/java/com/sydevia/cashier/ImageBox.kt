/*
 * Shrinks photos into small JPEGs and seals them, or any payload, into self-describing encrypted
 * objects. objectName maps a code to the string used in both the key derivation and the AAD, so
 * sealImage and openImage must receive the same code. normalise shrinks, rotates and flattens a
 * photo, and then seal encrypts it under a key derived from the store key. open checks the header
 * and then relies on GCM authentication to reject a wrong key, name, AAD or altered bytes. No
 * state is kept between calls, and each seal draws a fresh IV unless one is passed in.
 */
package com.sydevia.cashier

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Sealed object images. The layout is "SEI1" | version (1) | flags (1) | reserved (2) |
 * IV (12), then the AES-256-GCM ciphertext followed by its 16-byte tag. The AAD is
 * "se-img-v1|<objectName>" and is not stored. The per-object key is
 *
 *   HMAC-SHA256( HMAC-SHA256(zeros32, storeKey), "se-img-v1." + objectName + 0x01 )
 */
object ImageBox {
    const val MAGIC = "SEI1"
    const val VERSION = 1
    const val FLAG_IMAGE = 0x01
    /**
     * Magic 4, version 1, flags 1, reserved 2 and IV 12 add up to 20 bytes, the offset where
     * ciphertext starts.
     */
    const val HEADER = 4 + 1 + 1 + 2 + 12
    /**
     * 36 bytes, because even an empty payload yields a 16-byte tag after the header.
     */
    const val MIN_OBJECT = HEADER + 16

    /**
     * Longest side of a normalised image in pixels; normalise also uses twice this as its
     * downsampling target.
     */
    const val MAX_SIDE = 320
    const val QUALITY = 70

    const val MANIFEST_NAME = "manifest.seimg"

    /**
     * Key for the first HMAC step in objectKey; changing it alters every derived key, so existing
     * objects would no longer open.
     */
    private val ZERO_SALT = ByteArray(32)

    /** objectName: percent-encode every byte outside [A-Za-z0-9-]. Byte-wise on the UTF-8
     *  encoding. */
    fun objectName(code: String): String {
        val out = StringBuilder(code.length + 8)
        // Example: "ab c" becomes "ab%20c" and "é" (UTF-8 C3 A9) becomes "%C3%A9"; bytes 0x80 and
        // above fall outside the kept ranges and are always escaped.
        for (byte in code.toByteArray(Charsets.UTF_8)) {
            val value = byte.toInt() and 0xFF
            val keep = value.toChar().let {
                (it in 'A'..'Z') || (it in 'a'..'z') || (it in '0'..'9') || it == '-'
            }
            if (keep) out.append(value.toChar())
            else out.append('%').append("%02X".format(Locale.US, value))
        }
        return out.toString()
    }

    /** objectKey = HMAC-SHA256( HMAC-SHA256(zeros32, storeKey), "se-img-v1." + objectName + 0x01 ). */
    fun objectKey(storeKey: ByteArray, objectName: String): ByteArray {
        // Step one MACs the store key under the zero salt into a 32-byte intermediate key; step
        // two MACs the labelled object name plus a trailing 0x01 byte under that key.
        val prkMac = Mac.getInstance("HmacSHA256")
        prkMac.init(SecretKeySpec(ZERO_SALT, "HmacSHA256"))
        val prk = prkMac.doFinal(storeKey)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update("se-img-v1.$objectName".toByteArray(Charsets.UTF_8))
        mac.update(0x01.toByte())
        // HMAC-SHA256 already yields 32 bytes, so this keeps the whole output as an AES-256 key.
        return mac.doFinal().copyOf(32)
    }

    /** The AAD for an object; it is never stored in the object. */
    fun aadBytes(objectName: String): ByteArray =
        "se-img-v1|$objectName".toByteArray(Charsets.UTF_8)

    fun iv(): ByteArray = ByteArray(12).also { SecureRandom().nextBytes(it) }

    fun seal(
        storeKey: ByteArray,
        objectName: String,
        payload: ByteArray,
        isImage: Boolean,
        iv: ByteArray = iv(),
    ): ByteArray {
        // open reads the IV from the fixed bytes 8..19, so any other length would break the
        // layout.
        require(iv.size == 12) { "the IV is 12 bytes" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(objectKey(storeKey, objectName), "AES"),
            GCMParameterSpec(128, iv),
        )
        cipher.updateAAD(aadBytes(objectName))
        // The ciphertext has the payload's length, with the 128-bit tag appended.
        val sealed = cipher.doFinal(payload)
        val out = ByteArray(HEADER + sealed.size)
        MAGIC.toByteArray(Charsets.US_ASCII).copyInto(out, 0)
        out[4] = VERSION.toByte()
        out[5] = (if (isImage) FLAG_IMAGE else 0).toByte()
        // bytes 6..7 stay zero (reserved)
        iv.copyInto(out, 8)
        sealed.copyInto(out, HEADER)
        return out
    }

    /**
     * aadOverride replaces only the AAD; the key is still derived from objectName.
     */
    fun open(storeKey: ByteArray, objectName: String, obj: ByteArray, aadOverride: ByteArray? = null): ByteArray {
        if (obj.size < MIN_OBJECT) throw BadObject("too short")
        if (String(obj, 0, 4, Charsets.US_ASCII) != MAGIC) throw BadObject("magic")
        if (obj[4] != VERSION.toByte()) throw BadObject("version")
        // Only bit 0 (FLAG_IMAGE) may be set; header bytes are not part of the AAD, so they are
        // checked here and not by the tag.
        if (obj[5].toInt() and 0xFE != 0) throw BadObject("reserved flags")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(objectKey(storeKey, objectName), "AES"),
            GCMParameterSpec(128, obj.copyOfRange(8, 20)),
        )
        cipher.updateAAD(aadOverride ?: aadBytes(objectName))
        return try {
            // A wrong store key, a different name or AAD, or modified bytes all surface here as
            // BadObject("tag").
            cipher.doFinal(obj, HEADER, obj.size - HEADER)
        } catch (_: Exception) {
            throw BadObject("tag")
        }
    }

    /**
     * Reads the flag without checking magic or tag, so it is only a hint until open succeeds.
     */
    fun isImage(obj: ByteArray): Boolean = obj.size > 5 && (obj[5].toInt() and FLAG_IMAGE) != 0

    class BadObject(message: String) : Exception(message)

    /** Render onto white and drop alpha, since JPEG has no alpha channel. */
    fun flattenOnWhite(bmp: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
        Canvas(out).apply {
            drawColor(Color.WHITE)
            drawBitmap(bmp, 0f, 0f, null)
        }
        out.setHasAlpha(false)
        return out
    }

    fun normalise(source: ByteArray): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        // The bounds-only decode fills outWidth and outHeight without allocating pixels;
        // non-positive sizes mean the bytes could not be parsed.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw BadObject("not an image")

        // Decode downsampled to roughly the working size, so a large photo is not decoded
        // at full size only to be scaled down afterwards.
        var sample = 1
        // Example: for 4000x3000 the sample grows to 8, because 4000/4 = 1000 > 640 but 4000/8 =
        // 500, so about 500x375 is decoded.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE * 2) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        var bitmap = BitmapFactory.decodeByteArray(source, 0, source.size, options)
            ?: throw BadObject("not an image")

        // Apply the EXIF orientation; the re-encoded JPEG carries no EXIF.
        try {
            // Any error while reading EXIF is swallowed, which leaves the image unrotated.
            val orientation = ExifInterface(ByteArrayInputStream(source))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val degrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (degrees != 0f) {
                val matrix = Matrix().apply { postRotate(degrees) }
                // Rotating by 90 or 270 swaps width and height, which is why the longest side is
                // measured afterwards.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
        } catch (_: Exception) {
        }

        val longest = maxOf(bitmap.width, bitmap.height)
        if (longest > MAX_SIDE) {
            // Continuing the example, 320/500 = 0.64 gives 320x240; coerceAtLeast(1) keeps very
            // thin images at least one pixel across.
            val scale = MAX_SIDE.toFloat() / longest
            bitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        }
        val out = ByteArrayOutputStream()
        // The JPEG carries no EXIF, so the orientation must already have been applied above.
        flattenOnWhite(bitmap).compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
        return out.toByteArray()
    }

    /** Seal a photo as the object image for `code`. */
    fun sealImage(storeKey: ByteArray, code: String, source: ByteArray, iv: ByteArray = iv()): ByteArray =
        seal(storeKey, objectName(code), normalise(source), isImage = true, iv = iv)

    /**
     * Uses the default AAD for the code and does not check the image flag.
     */
    fun openImage(storeKey: ByteArray, code: String, obj: ByteArray): ByteArray =
        open(storeKey, objectName(code), obj)

    /** Lowercase hex SHA-256 of the given bytes. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

}
