/*
 * Creates or edits a customer and returns its id. It reuses the customer's sync id when one exists
 * and logs a created or edited entry with before/after detail. It then emits a customer.upsert
 * event carrying trimmed fields.
 */
package com.sydevia.cashier

import java.util.UUID
import org.json.JSONObject

/** Add or edit a customer; returns the customerId. */
internal class SaveCustomerAction(
    private val id: String,
    private val engine: Engine,
    private val name: String,
    private val phone: String,
    private val address: String
) : () -> String {
    override operator fun invoke(): String {
        var cid = id
        // A blank id becomes "C" plus 10 hex digits, 11 characters in all.
        if (cid.isBlank()) cid = "C" + UUID.randomUUID().toString().replace("-", "").take(10)
        // Reuse the existing sync id, if any.
        val syncId = engine.customerSyncId(cid) ?: UUID.randomUUID().toString().replace("-", "")
        // Before/after for the log.
        var old: Triple<String, String, String>? = null
        // Only a caller-given id is looked up; if no row matches, the save is still logged as
        // created.
        if (id.isNotBlank()) engine.d().rawQuery("SELECT Name,Phone,Address FROM Customers WHERE CustomerId=?", arrayOf(cid)).use { c ->
            if (c.moveToFirst()) old = Triple(c.getString(0), c.getString(1) ?: "", c.getString(2) ?: "")
        }
        val isNew = old == null
        // Detail reads old ← new for name and phone.
        val det = if (isNew) "" else ("الاسم: ${old!!.first} ← $name" +
                "، الهاتف: ${old!!.second} ← $phone")
        engine.log(if (isNew) "customer.created" else "customer.edited", "", name, 0, 0.0, "", det)
        engine.emit("customer.upsert", engine.withCustId(JSONObject()
            .put("syncId", syncId)
            .put("name", name.trim()).put("phone", phone.trim()).put("address", address.trim())
            .put("updatedUtc", engine.now()), cid))
        return cid
    }
}
