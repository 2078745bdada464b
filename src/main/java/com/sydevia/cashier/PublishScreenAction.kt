/*
 * Binds a licence to the site publish screen as a parameterless callback.
 */
package com.sydevia.cashier

class PublishScreenAction(private val activity: MainActivity, private val licence: Licence) : () -> Unit { override fun invoke() = activity.sitePublishScreen(licence) }
