package com.sydevia.salepush

/**
 * Interpreted response to the sign-in store-binding check.
 */
sealed class SignInOutcome {
    /** Any 2xx reply. */
    object Ok : SignInOutcome()

    /** Bound to a DIFFERENT store. */
    data class StoreMismatch(
        val expectedStoreId: String?,
        val actualStoreId: String?,
        val storeName: String?,
        val message: String?,
        val messageAr: String?,
    ) : SignInOutcome()

    /** Any other non-2xx reply. */
    data class Refused(val status: Int, val error: String?) : SignInOutcome()

    /** The server could not be reached. */
    object Unreachable : SignInOutcome()

    companion object {
        /** Interpret a server reply. Pure — no I/O. */
        fun classify(r: HttpReply): SignInOutcome {
            // An unparseable body counts as empty, so the status alone decides.
            val obj = Json.obj(r.body) ?: emptyMap()
            return when {
                // Checked before the 2xx range, and only a 409 with this exact error becomes
                // StoreMismatch. Any other 409 is Refused.
                r.status == 409 && obj["error"] == "store_mismatch" -> StoreMismatch(
                    expectedStoreId = obj["expectedStoreId"]?.toString(),
                    actualStoreId = obj["actualStoreId"]?.toString(),
                    storeName = obj["storeName"]?.toString(),
                    message = obj["message"]?.toString(),
                    messageAr = obj["messageAr"]?.toString(),
                )
                r.status in 200..299 -> Ok
                else -> Refused(r.status, obj["error"] as? String)
            }
        }
    }
}
