/*
 * Lets a caller open the store-opening dialog for one licence through a plain function.
 */
package com.sydevia.cashier

class OpenStoreDialog(private val activity: MainActivity, private val licence: Licence) : () -> Unit { override fun invoke() = activity.storeOpenDialog(licence) }
