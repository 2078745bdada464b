/*
 * Opens the social dialog for a licence through a no-argument callback.
 */
package com.sydevia.cashier

class SocialDialogAction(private val activity: MainActivity, private val licence: Licence) : () -> Unit { override fun invoke() = activity.socialDialog(licence) }
