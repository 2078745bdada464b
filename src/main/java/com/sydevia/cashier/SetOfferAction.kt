package com.sydevia.cashier

/**
 * SetOfferAction
 *
 * Sets the offer price of `item` to `value` through
 * StorefrontManager.setOffer and returns its result message.
 */
class SetOfferAction(
    private val mgr: StorefrontManager,
    private val item: StorefrontManager.Item,
    private val value: Double?
) : () -> String? {
    /**
     * value is passed on unchanged, so a null here takes the same path as ClearOfferAction.
     */
    override fun invoke(): String? = mgr.setOffer(item.code, value)
}
