package com.sydevia.cashier

/**
 * MarkSoldOutAction
 *
 * Marks `item` as sold out through StorefrontManager.markSoldOut and
 * returns its result message.
 */
class MarkSoldOutAction(
    private val mgr: StorefrontManager,
    private val item: StorefrontManager.Item
) : () -> String? {
    /**
     * Only item.code reaches the manager; the item's other fields are ignored.
     */
    override fun invoke(): String? = mgr.markSoldOut(item.code)
}
