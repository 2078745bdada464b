package com.sydevia.cashier

/**
 * KeyNodeLookup
 *
 * Reads the raw "storeKeys/<uid>" entry from the given store (or the
 * activity's own store when none is given), falling back to null on
 * any failure.
 */
class KeyNodeLookup(
    private val fbOverride: FbStore?,
    private val activity: MainActivity,
    private val uid: String
) : () -> String? {
    /**
     * For uid "u1" the path is "storeKeys/u1". Any Exception becomes null; Errors still propagate.
     */
    override fun invoke(): String? = try {
        (fbOverride ?: activity.fb).getRaw("storeKeys/" + uid)
    } catch (e: Exception) {
        null
    }
}
