package com.sydevia.cashier

import java.util.UUID
import org.json.JSONObject

/** Add or edit a supplier; returns the supplierId. */
internal class SaveSupplierAction(
    private val id: String,
    private val engine: Engine,
    private val name: String,
    private val phone: String,
    private val company: String
) : () -> String {
    override operator fun invoke(): String {
        var sid = id
        // A blank id means a new supplier: 'S' plus the first 10 hex characters of a UUID.
        if (sid.isBlank()) sid = "S" + UUID.randomUUID().toString().replace("-", "").take(10)
        // Reuse the existing sync id, if any.
        val syncId = engine.supplierSyncId(sid) ?: UUID.randomUUID().toString().replace("-", "")
        // Current name of an edited supplier.
        var old: String? = null
        // The lookup runs only for a supplied id; an unknown id also leaves old null and is logged
        // as created.
        if (id.isNotBlank()) engine.d().rawQuery("SELECT Name FROM Suppliers WHERE SupplierId=?", arrayOf(sid)).use { c ->
            if (c.moveToFirst()) old = c.getString(0)
        }
        engine.log(if (old == null) "supplier.created" else "supplier.edited", "", name)
        // Carry the previous name when the supplier is renamed.
        val upsert = JSONObject()
            .put("syncId", syncId)
            .put("name", name.trim()).put("phone", phone.trim()).put("company", company.trim())
            .put("updatedUtc", engine.now())
        // oldName is sent only when the stored name differs from the trimmed new name.
        if (old != null && old != name.trim()) upsert.put("oldName", old)
        engine.emit("supplier.upsert", engine.withSuppId(upsert, sid))
        return sid
    }
}
