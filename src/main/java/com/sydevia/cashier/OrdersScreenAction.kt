/*
 * Binds a licence to the store orders screen as a parameterless callback.
 */
package com.sydevia.cashier

class OrdersScreenAction(private val activity: MainActivity, private val licence: Licence) : () -> Unit { override fun invoke() = activity.storeOrdersScreen(licence) }
