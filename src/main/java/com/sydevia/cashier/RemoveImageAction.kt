package com.sydevia.cashier

/**
 * RemoveImageAction
 *
 * Removes the picture at `index` from the gallery, stores the gallery
 * and redraws it.
 */
class RemoveImageAction(
    private val extraNow: ArrayList<ByteArray>,
    private val index: Int,
    private val activity: MainActivity,
    private val code: String,
    private val licence: Licence,
    private val fbOverride: FbStore?,
    private val note: String
) : () -> Unit {
    override fun invoke() {
        // index must be in range. Later pictures shift down, e.g. removing 1 from three leaves
        // slots 0 and 1.
        extraNow.removeAt(index)
        SitePicks.setExtras(activity.db, code, extraNow)
        activity.redrawGallery(licence, code, fbOverride, note)
    }
}
