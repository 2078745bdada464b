/*
 * Deletes the entry under the given key from the FbStore it was built with.
 */
package com.sydevia.cashier

class NoteRemover(private val store: FbStore) : (String) -> Unit { override fun invoke(key: String) { store.remove(key) } }
