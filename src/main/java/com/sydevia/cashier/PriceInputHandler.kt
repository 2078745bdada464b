package com.sydevia.cashier

/**
 * PriceInputHandler
 *
 * The dialog OK handler for manageProductDialog's price input.
 * Parses the first input value as a Double, returning "اكتب رقم" if it
 * doesn't parse, otherwise hands off to manageProductDialogRun with a
 * SetPriceAction and returns null.
 */
class PriceInputHandler(
    private val mgr: StorefrontManager,
    private val item: StorefrontManager.Item,
    private val activity: MainActivity,
    private val licence: Licence,
    private val fbOverride: FbStore?
) : (List<String>) -> String? {
    override fun invoke(v: List<String>): String? {
        // v must be non-empty or this throws. Unlike the site price input, zero and negative
        // numbers are accepted here.
        val n = v[0].toDoubleOrNull() ?: return "اكتب رقم"
        activity.manageProductDialogRun(
            licence, fbOverride, "اتغيّر السعر",
            SetPriceAction(mgr, item, n)
        )
        return null
    }
}
