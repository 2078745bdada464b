package com.sydevia.cashier

// مسح المفتاح العام للمتجر.
class RunDeleteClearKey(private val activity: MainActivity) : () -> Unit {
    /**
     * This clears the key by writing an empty string, not by deleting the entry.
     */
    override fun invoke() { activity.db.setMeta("store.publicKey", "") }
}
