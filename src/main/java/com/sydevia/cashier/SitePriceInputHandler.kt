package com.sydevia.cashier

/**
 * SitePriceInputHandler
 *
 * The dialog OK handler for sitePickScreen's per-product site price
 * input. A value greater than zero is stored through
 * SitePicks.setSitePrice and the screen is redrawn; anything else
 * returns "اكتب سعر أكبر من صفر".
 */
class SitePriceInputHandler(
    private val activity: MainActivity,
    private val prod: Engine.Prod,
    private val licence: Licence,
    private val fbOverride: FbStore?
) : (List<String>) -> String? {
    override fun invoke(v: List<String>): String? {
        val n = v[0].toDoubleOrNull()
        // v must be non-empty. Zero, negatives and unparsable text get the error, and so does NaN,
        // since NaN > 0 is false.
        if (n != null && n > 0) {
            SitePicks.setSitePrice(activity.db, prod.code, n)
            activity.sitePickScreen(licence, fbOverride)
            return null
        }
        return "اكتب سعر أكبر من صفر"
    }
}
