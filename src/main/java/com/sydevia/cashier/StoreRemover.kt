/*
 * Removes the given key from the FbStore, with the same body as NoteRemover.
 */
package com.sydevia.cashier

class StoreRemover(private val store: FbStore) : (String) -> Unit { override fun invoke(key: String) { store.remove(key) } }
