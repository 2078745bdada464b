/*
 * Serves as the search field's TextWatcher and holds everything drawSiteProducts needs, so each
 * finished edit re-runs it with the same holder, product reference, layout factory, manager and
 * store. The shared ObjectRef is read on every edit, so filling it later turns the watcher on.
 */
package com.sydevia.cashier

import android.text.Editable
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

// Redraws the product list on every search edit, once the products have loaded.
class SiteProductsWatcher(private val all: Ref.ObjectRef<List<StorefrontManager.Item>>, private val holder: LinearLayout, private val activity: MainActivity, private val lp: () -> LinearLayout.LayoutParams, private val search: android.widget.EditText, private val licence: Licence, private val manager: StorefrontManager, private val fbOverride: FbStore?) : android.text.TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * A null element means there is no product list yet, so edits made before it is set are
     * dropped rather than queued.
     */
    override fun afterTextChanged(editable: Editable?) { if (all.element != null) activity.drawSiteProducts(holder, all, lp, search, licence, manager, fbOverride) }
}
