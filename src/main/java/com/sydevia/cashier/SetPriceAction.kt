package com.sydevia.cashier

/**
 * SetPriceAction
 *
 * Sets the price of `item` to `value` through
 * StorefrontManager.setPrice and returns its result message.
 */
class SetPriceAction(
    private val mgr: StorefrontManager,
    private val item: StorefrontManager.Item,
    private val value: Double
) : () -> String? {
    /**
     * value reaches setPrice unchanged.
     */
    override fun invoke(): String? = mgr.setPrice(item.code, value)
}
