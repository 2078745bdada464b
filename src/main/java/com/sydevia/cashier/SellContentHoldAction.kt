/*
 * Parks the cart under an id built from "H" and the current Unix seconds, copying each line first.
 * It then clears the cart and customer fields and redraws home.
 */
package com.sydevia.cashier

internal class SellContentHoldAction(
    private val activity: MainActivity,
    private val licence: Licence
) : (List<String>) -> String? {
    override fun invoke(v: List<String>): String? {
        val e = activity.engine
        e.hold(
            "H${System.currentTimeMillis() / 1000}",
            v[0].trim(),
            activity.cart.map { line -> SaleLine(line.code, line.name, line.qty, line.unit, line.wholesale, line.discount) }
        )
        activity.cart.clear()
        activity.sellCustName = ""
        activity.sellCustPhone = ""
        activity.showHome(licence)
        return null
    }
}
