package com.sydevia.cashier

/**
 * OfferPriceHandler
 *
 * The dialog OK handler for manageProductDialog's offer-price input.
 * Receives the typed values as a list and reads the first one; returns
 * "اكتب رقم" if it doesn't parse as a Double, otherwise hands off to
 * manageProductDialogRun with a SetOfferAction and returns null.
 */
class OfferPriceHandler(
    private val item: StorefrontManager.Item,
    private val mgr: StorefrontManager,
    private val activity: MainActivity,
    private val licence: Licence,
    private val fbOverride: FbStore?
) : (List<String>) -> String? {
    override fun invoke(v: List<String>): String? {
        // v must hold at least one entry or this throws; only the first is read. Text like "abc"
        // or "" returns the prompt and runs nothing.
        val n = v[0].toDoubleOrNull() ?: return "اكتب رقم"
        activity.manageProductDialogRun(
            licence, fbOverride, "اتحط العرض على «" + item.name + "»",
            SetOfferAction(mgr, item, n)
        )
        return null
    }
}
