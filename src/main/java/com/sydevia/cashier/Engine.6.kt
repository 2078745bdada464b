package com.sydevia.cashier

import android.util.Base64
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

class Engine(private val db: Db, private val actor: () -> String) {
    // ── Mirror domain types ──
    class Cust(
        val id: String,
        val name: String,
        val phone: String,
        val address: String,
        val balance: Double,
    )

    // ── Customers ──
    /** Records a customer payment: logs it and lowers the customer's balance by [amount]. */
    fun customerPayment(id: String, amount: Double, note: String) = tx<Unit> {
        /**
         * An unknown customer id is a silent no-op: nothing is logged or emitted.
         */
        val c = customers().firstOrNull { it.id == id } ?: return@tx
        log("customer.payment", "", c.name, 0, amount, "",
            "سداد: $amount" + if (note.isBlank()) "" else "، $note")
        /**
         * The delta is negative, so the balance drops by the payment amount.
         */
        emit("customer.delta",
            JSONObject().put("delta", -amount).put("reason", "payment").withCustId(id))
    }

    // ── Suppliers ──
    class Supp(val id: String, val name: String, val phone: String, val company: String, val balance: Double)

    fun suppliers(q: String = ""): List<Supp> {
        val t = q.trim()
        /**
         * A blank trimmed query makes ?='' true, so every supplier matches. Results are capped at
         * 300 rows, sorted by name.
         */
        val like = "%$t%"
        return d().rawQuery(
            "SELECT SupplierId,Name,Phone,Company,Balance FROM Suppliers " +
                "WHERE (?='' OR Name LIKE ? OR Phone LIKE ? OR Company LIKE ?) " +
                "ORDER BY Name COLLATE NOCASE LIMIT 300",
            arrayOf(t, like, like, like),
        ).use { c ->
            val out = mutableListOf<Supp>()
            while (c.moveToNext()) {
                // NULL text columns become "" so callers never see null fields.
                out.add(Supp(c.getString(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: "", c.getDouble(4)))
            }
            out
        }
    }

    /** Adds or edits a supplier; a blank [id] mints a new one. Returns the supplier's id. */
    fun saveSupplier(id: String, name: String, phone: String, company: String): String = tx {
        // INSERT OR IGNORE only creates a missing row, with Balance 0. An existing supplier keeps
        // its balance, and the UPDATE below then applies the edited fields. Inserting first
        // guarantees the UPDATE finds a row.
        val supplierId = id.ifBlank { UUID.randomUUID().toString().replace("-", "") }
        d().execSQL(
            "INSERT OR IGNORE INTO Suppliers (SupplierId,Name,Phone,Company,Balance) VALUES (?,?,?,?,0)",
            arrayOf(supplierId, name.trim(), phone.trim(), company.trim()),
        )
        d().execSQL(
            "UPDATE Suppliers SET Name=?,Phone=?,Company=? WHERE SupplierId=?",
            arrayOf(name.trim(), phone.trim(), company.trim(), supplierId),
        )
        supplierId
    }

    /** The supplier's stored image, or null when missing, blank or undecodable. */
    fun supplierImage(id: String): ByteArray? =
        db.meta("supplier.image.$id")
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }

    /** Stores the supplier's image as Base64 metadata; null clears it. */
    fun saveSupplierImage(id: String, image: ByteArray?) {
        tx {
            // A null image is stored as "", which supplierImage reads back as null.
            db.setMeta("supplier.image.$id", image?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: "")
        }
    }

    /** Deletes a supplier: logs it and emits a supplier.delete event with its id and name. */
    fun deleteSupplier(id: String): Ev = tx {
        val name = d().rawQuery("SELECT Name FROM Suppliers WHERE SupplierId=?", arrayOf(id))
            .use { c -> if (c.moveToFirst()) c.getString(0) else "" } ?: ""
        log("supplier.deleted", "", name)
        emit("supplier.delete", JSONObject().put("supplierId", id).put("name", name))
    }

    /** Records a payment to a supplier as a SupplierPayments row. */
    fun supplierPayment(id: String, amount: Double, note: String = "") = tx<Unit> {
        val s = suppliers().firstOrNull { it.id == id } ?: return@tx
        log("supplier.payment", "", s.name, 0, amount, "",
            "دفع: $amount" + if (note.isBlank()) "" else "، $note")
        val cal = java.util.Calendar.getInstance()
        // Locale.US keeps the digits ASCII under an Arabic default locale. Calendar.MONTH is
        // zero-based, hence the +1. Date and time come from one Calendar read, so they always
        // agree.
        val d = String.format(Locale.US, "%04d-%02d-%02d", cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH) + 1, cal.get(java.util.Calendar.DAY_OF_MONTH))
        val t = String.format(Locale.US, "%02d:%02d:%02d", cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE), cal.get(java.util.Calendar.SECOND))
        emit("row.supplierPayments", JSONObject()
            .put("table", "SupplierPayments")
            .put("row", JSONObject()
                .put("syncId", UUID.randomUUID().toString().replace("-", ""))
                .put("SupplierName", s.name)
                .put("PaymentDate", d).put("PaymentTime", t)
                .put("PaymentAmount", amount)
                // Remaining debt after this payment, never below zero.
                .put("RemainingDebt", Math.max(0.0, s.balance - amount))
                .put("Notes", note).put("PaymentType", "دفعة")))
    }

    /** Raise a supplier's debt manually. */
    fun supplierAddDebt(id: String, amount: Double, note: String = "") = tx<Unit> {
        val s = suppliers().firstOrNull { it.id == id } ?: return@tx
        log("supplier.debt", "", s.name, 0, amount, "",
            "دين: $amount" + if (note.isBlank()) "" else "، $note")
        emit("supplier.delta",
            JSONObject().put("delta", amount).put("reason", "manual-debt").put("note", note)
                .withSuppId(id))
    }

    /** Raise a customer's debt manually. */
    fun customerAddDebt(id: String, amount: Double, note: String = "") = tx<Unit> {
        val c = customers().firstOrNull { it.id == id } ?: return@tx
        log("customer.debt", "", c.name, 0, amount, "",
            "دين: $amount" + if (note.isBlank()) "" else "، $note")
        emit("customer.delta",
            JSONObject().put("delta", amount).put("reason", "manual-debt").put("note", note)
                .withCustId(id))
    }

    /** Current local date-time as yyyy-MM-ddTHH:mm:ss. */
    private fun nowLocal(): String {
        val c = java.util.Calendar.getInstance()
        return String.format(
            Locale.US,
            "%04d-%02d-%02dT%02d:%02d:%02d",
            c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1,
            c.get(java.util.Calendar.DAY_OF_MONTH), c.get(java.util.Calendar.HOUR_OF_DAY),
            c.get(java.util.Calendar.MINUTE), c.get(java.util.Calendar.SECOND),
        )
    }

    // ── Expenses ──
    /** Records a non-stock expense as an Expenses row on the chain. */
    fun addExpense(amount: Double, reason: String) = tx {
        // The amount is rounded once for both the log and the row, so the two always match.
        log("expense.added", "", "", 0, Money.round(amount), "", reason)
        val now = nowLocal()
        // nowLocal() is fixed-width for four-digit years, so the first 10 characters are the date.
        // Index 11 skips the 'T' and leaves HH:mm:ss.
        val day = now.substring(0, 10)
        val time = now.substring(11)
        emit("row.expenses", JSONObject().put("table", "Expenses").put("row",
            JSONObject().put("syncId", UUID.randomUUID().toString().replace("-", ""))
                .put("Date", day).put("Time", time).put("Value", Money.round(amount))
                .put("ExpenseName", reason.trim()).put("ExpenseType", "")
                .put("Notes", "").put("AccountType", "")
                .put("CreatedBy", actor()).put("CreatedAt", now)))
    }

}
