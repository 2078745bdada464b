/*
 * Wraps the store deletion dialog for one licence as a no-argument callback.
 */
package com.sydevia.cashier

class DeleteStoreDialog(private val activity: MainActivity, private val licence: Licence) : () -> Unit { override fun invoke() = activity.deleteStoreDialog(licence) }
