package com.sydevia.cashier

/**
 * ImageChangedHandler
 *
 * Saves the picked bytes as the product's main image and reopens
 * siteProductScreen with a status line.
 */
class ImageChangedHandler(
    private val activity: MainActivity,
    private val prod: Engine.Prod,
    private val licence: Licence,
    private val code: String,
    private val fbOverride: FbStore?
) : (ByteArray) -> Unit {
    override fun invoke(b: ByteArray) {
        // All other fields are rewritten from prod as it was when this handler was built.
        activity.engine.saveProduct(prod.code, prod.name, prod.wholesale, prod.sale, prod.type, prod.alertQty, prod.maxDiscount, b, prod.supplier, prod.expirationDate, prod.expirationAlertDays)
        activity.siteProductScreen(licence, code, fbOverride, "اتغيرت صورة الصنف")
    }
}
