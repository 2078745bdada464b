/*
 * Sets or clears a supplier's photo in meta under supplier.image.<id> and logs which of the two
 * happened. It then emits a supplier.upsert with the supplier's current name, phone and company.
 */
package com.sydevia.cashier

import android.util.Base64
import org.json.JSONObject

/** Supplier photo: set or remove, then emit the supplier. */
internal class SaveSupplierImageAction(
    private val id: String,
    private val engine: Engine,
    private val image: ByteArray?
) : () -> Unit {
    override operator fun invoke() {

        val sid = id.trim()
        // A blank id exits before anything is read, stored or emitted.
        if (sid.isEmpty()) return
        // An unknown id leaves all three empty, yet the event is still emitted.
        var nm = ""; var ph = ""; var co = ""
        engine.d().rawQuery("SELECT Name,Phone,Company FROM Suppliers WHERE SupplierId=?", arrayOf(sid)).use { c ->
            if (c.moveToFirst()) { nm = c.getString(0) ?: ""; ph = c.getString(1) ?: ""; co = c.getString(2) ?: "" }
        }
        // Removal stores an empty string rather than deleting the key.
        engine.db.setMeta("supplier.image.$sid", if (image != null) Base64.encodeToString(image, Base64.NO_WRAP) else "")
        engine.log(if (image == null) "supplier.image.removed" else "supplier.image.set", "", nm)
        val p = JSONObject().put("name", nm.trim()).put("phone", ph).put("company", co).put("updatedUtc", engine.now())
        if (image != null) p.put("imageB64", Base64.encodeToString(image, Base64.NO_WRAP))
        engine.emit("supplier.upsert", engine.withSuppId(p, sid))

    }
}
