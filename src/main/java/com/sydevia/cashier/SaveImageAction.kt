package com.sydevia.cashier

/**
 * SaveImageAction
 *
 * Saves `photo` as the product's main image, moving the current main
 * image (if any) into gallery slot `index`, stores the gallery and
 * redraws it.
 */
class SaveImageAction(
    private val activity: MainActivity,
    private val code: String,
    private val extraNow: ArrayList<ByteArray>,
    private val index: Int,
    private val prod: Engine.Prod,
    private val photo: ByteArray,
    private val licence: Licence,
    private val fbOverride: FbStore?,
    private val note: String
) : () -> Unit {
    override fun invoke() {
        // Read the old main image before saveProduct replaces it, or it would be lost.
        val cur = activity.engine.image(code)
        // index must lie within extraNow. With no current main image, that slot is left as it is.
        if (cur != null) extraNow[index] = cur
        activity.engine.saveProduct(prod.code, prod.name, prod.wholesale, prod.sale, prod.type, prod.alertQty, prod.maxDiscount, photo, prod.supplier, prod.expirationDate, prod.expirationAlertDays)
        SitePicks.setExtras(activity.db, code, extraNow)
        activity.redrawGallery(licence, code, fbOverride, note)
    }
}
