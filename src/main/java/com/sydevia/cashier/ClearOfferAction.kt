package com.sydevia.cashier

/**
 * ClearOfferAction
 *
 * Removes the offer price of `item` by passing null to
 * StorefrontManager.setOffer and returns its result message.
 */
class ClearOfferAction(
    private val mgr: StorefrontManager,
    private val item: StorefrontManager.Item
) : () -> String? {
    /**
     * Same call as SetOfferAction, with null passed in place of a number.
     */
    override fun invoke(): String? = mgr.setOffer(item.code, null)
}
