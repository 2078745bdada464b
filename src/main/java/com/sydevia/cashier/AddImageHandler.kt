package com.sydevia.cashier

/**
 * AddImageHandler
 *
 * Appends a picked picture to the end of the gallery, stores the
 * gallery and redraws it.
 */
class AddImageHandler(
    private val extraNow: ArrayList<ByteArray>,
    private val activity: MainActivity,
    private val code: String,
    private val licence: Licence,
    private val fbOverride: FbStore?,
    private val note: String
) : (ByteArray) -> Unit {
    override fun invoke(b: ByteArray) {
        // The list is changed in place before storing, so what is stored matches extraNow.
        extraNow.add(b)
        SitePicks.setExtras(activity.db, code, extraNow)
        activity.redrawGallery(licence, code, fbOverride, note)
    }
}
