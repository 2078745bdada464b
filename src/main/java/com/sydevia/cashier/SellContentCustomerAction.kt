/*
 * Trims the first two form values into the activity as customer name and phone, redraws home and
 * returns null.
 */
package com.sydevia.cashier

internal class SellContentCustomerAction(
    private val activity: MainActivity,
    private val licence: Licence
) : (List<String>) -> String? {
    override fun invoke(v: List<String>): String? {
        activity.sellCustName = v[0].trim()
        activity.sellCustPhone = v[1].trim()
        activity.showHome(licence)
        return null
    }
}
