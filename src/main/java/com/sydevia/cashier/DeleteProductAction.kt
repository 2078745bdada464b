package com.sydevia.cashier

/**
 * DeleteProductAction
 *
 * Deletes `item` through StorefrontManager.delete and returns its
 * result message.
 */
class DeleteProductAction(
    private val mgr: StorefrontManager,
    private val item: StorefrontManager.Item
) : () -> String? {
    /**
     * Only item.code reaches the manager; the item's other fields are ignored.
     */
    override fun invoke(): String? = mgr.delete(item.code)
}
