/*
 * Opens the return policy dialog for a licence through a no-argument callback.
 */
package com.sydevia.cashier

class ReturnPolicyAction(private val activity: MainActivity, private val licence: Licence) : () -> Unit { override fun invoke() = activity.returnPolicyDialog(licence) }
