package com.sydevia.cashier

/**
 * ImageFetchHandler
 *
 * Gets a product's image bytes, preferring the local copy; when there
 * is none and a uid is set, fetches it from the image backup and
 * stores it in the local Products table for next time. Any failure of
 * the fetch or the store yields null.
 */
class ImageFetchHandler(
    private val activity: MainActivity,
    private val uid: String,
    private val backup: ImageBackup,
    private val keyNode: Lazy<String?>
) : (String) -> ByteArray? {
    override fun invoke(code: String): ByteArray? {
        var b = activity.engine.image(code)
        // An empty uid skips the remote fetch, so only the local image is tried.
        if (b == null && uid.isNotEmpty()) {
            try {
                // keyNode is lazy, so the key lookup runs only when a remote fetch is actually
                // needed.
                val fetched = backup.fetchOne(uid, keyNode.value, code)
                if (fetched != null) {
                    activity.db.writableDatabase.execSQL("UPDATE Products SET ImageData=? WHERE Code=?", arrayOf<Any>(fetched, code))
                    b = fetched
                }
            } catch (e: Exception) {
            }
        }
        return b
    }
}
