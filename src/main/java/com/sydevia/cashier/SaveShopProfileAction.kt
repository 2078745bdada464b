/*
 * Stores the shop profile as meta entries, logs the save, then emits and returns a shop.profile
 * event whose payload repeats the trimmed values.
 */
package com.sydevia.cashier

import android.util.Base64
import org.json.JSONObject

/** Shop profile: name, contact, address, currency, tax rate, logo — saved and emitted for sync. */
internal class SaveShopProfileAction(
    private val name: String,
    private val engine: Engine,
    private val contact: String,
    private val address: String,
    private val currency: String,
    private val taxRate: Double,
    private val logo: ByteArray?
) : () -> Ev {
    override operator fun invoke(): Ev {
        val trimmed = name.trim()
        // A blank name or currency leaves the stored value as it was, though the payload still
        // carries the blank.
        if (trimmed.isNotBlank()) engine.db.setMeta("shop.name", trimmed)
        engine.db.setMeta("shop.contact", contact.trim())
        engine.db.setMeta("shop.branchAddress", address.trim())
        if (currency.trim().isNotBlank()) engine.db.setMeta("shop.currency", currency.trim())
        // Stored as text, e.g. 0.15 as "0.15".
        engine.db.setMeta("shop.taxRate", taxRate.toString())
        // A null logo keeps any stored logo; both copies use Base64 without line breaks.
        logo?.let { engine.db.setMeta("shop.logoB64", Base64.encodeToString(it, Base64.NO_WRAP)) }
        engine.log("shop.settings.saved", "", trimmed)
        val p = JSONObject().put("name", trimmed).put("contact", contact.trim())
            .put("branchAddress", address.trim())
            .put("currency", currency.trim()).put("taxRate", taxRate)
            .put("updatedUtc", engine.now())
        logo?.let { p.put("logoB64", Base64.encodeToString(it, Base64.NO_WRAP)) }
        return engine.emit("shop.profile", p)
    }
}
