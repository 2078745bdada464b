/*
 * Saves a held invoice and emits it as a deferred.upsert event, returning that event. Line items
 * are serialized once into a JSON array, which serves as both the stored ItemsJson column and the
 * event's items. A prior SyncId for the same invoice number is looked up first, so holding the
 * same invoice again keeps its id.
 */
package com.sydevia.cashier

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Saves a held invoice into DeferredInvoices and emits it for sync. */
internal class HoldAction(
    private val lines: List<SaleLine>,
    private val engine: Engine,
    private val number: String,
    private val customer: String
) : () -> Ev {
    override operator fun invoke(): Ev {
        val items = JSONArray()
        for (l in lines) items.put(JSONObject()
            .put("code", l.code).put("name", l.name).put("qty", l.qty)
            .put("unitPrice", l.unitPrice).put("wholesale", l.wholesale)
            .put("discount", l.discount))
        // Reuse the invoice's existing SyncId, if any.
        var syncId: String? = null
        // Only the first matching row is read.
        engine.d().rawQuery(
            "SELECT SyncId FROM DeferredInvoices WHERE InvoiceNumber=?",
            arrayOf(number)
        ).use { c -> if (c.moveToFirst()) syncId = c.getString(0) }
        // A fresh id is the UUID's 32 hex digits with the four hyphens dropped.
        if (syncId == null) syncId = UUID.randomUUID().toString().replace("-", "")
        engine.d().execSQL("INSERT OR REPLACE INTO DeferredInvoices(InvoiceNumber,CustomerName,CreatedAt,ItemsJson,SyncId) VALUES(?,?,?,?,?)",
            arrayOf<Any>(number, customer, engine.now(), items.toString(), syncId!!))
        // invoiceNo and invoiceNumber carry the same value.
        return engine.emit("deferred.upsert", JSONObject()
            .put("syncId", syncId!!).put("invoiceNo", number)
            .put("invoiceNumber", number)
            .put("customerName", customer).put("createdAt", engine.now())
            .put("items", items))
    }
}
