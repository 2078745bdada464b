package com.sydevia.cashier

/**
 * RunPublishAction
 *
 * Runs runPublish for sitePickScreen with the flag argument set to true
 * and the last argument left at its default.
 */
class RunPublishAction(
    private val activity: MainActivity,
    private val licence: Licence,
    private val pub: String,
    private val fbOverride: FbStore?
) : () -> Unit {
    override fun invoke() {
        // Publishing happens only on invocation; building the action does nothing.
        activity.runPublish(licence, pub, fbOverride, true)
    }
}
