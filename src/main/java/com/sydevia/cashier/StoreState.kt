package com.sydevia.cashier

import org.json.JSONObject

/**
 * Store force-close state kept in the local meta table, plus the checks used before a storefront
 * is deleted (local data at risk, open deferred invoices).
 */
object StoreState {
    const val CLOSED = "store.closed"
    const val REASON = "store.closed.reason"
    const val AT = "store.closed.at"

    // Meta keys describing a deleted storefront.
    const val DELETED = "storefrontDeleted"
    const val DELETED_PREV_KEY = "storefrontDeletedPreviousKey"
    const val DELETED_AT = "storefrontDeletedAtUtc"
    const val DELETED_BY = "storefrontDeletedBy"
    const val REASON_CAP = 200

    const val DIRECTORY = "storefrontDirectory/"

    // User-facing Arabic messages.
    const val REASON_REQUIRED = "\u0627\u0643\u062a\u0628 \u0633\u0628\u0628 \u0627\u0644\u0625\u063a\u0644\u0627\u0642 \u0627\u0644\u0623\u0648\u0644 - \u062f\u0647 \u0627\u0644\u0644\u064a \u0627\u0644\u0639\u0645\u064a\u0644 \u0647\u064a\u0642\u0631\u0627\u0647 \u062a\u062d\u062a \u0627\u0633\u0645 \u0627\u0644\u0645\u062a\u062c\u0631"
    const val CLAIM_PENDING = "\u0645\u062a\u062c\u0631\u0643 \u0627\u062a\u0633\u062c\u0644\u060c \u0628\u0633 \u0644\u0633\u0647 \u0645\u0633\u062a\u0646\u064a \u0627\u0644\u062a\u0641\u0639\u064a\u0644. \u0644\u062d\u062f \u0645\u0627 \u064a\u062a\u0641\u0639\u0651\u0644\u060c \u0627\u0644\u0645\u0648\u0642\u0639 \u0645\u0634 \u0647\u064a\u0639\u0631\u0636 \u0627\u0644\u062a\u0639\u062f\u064a\u0644\u0627\u062a. \u0645\u0641\u064a\u0634 \u062d\u0627\u062c\u0629 \u0636\u0627\u0639\u062a."
    const val CLOSE_NOT_LIVE = "\u0627\u0644\u0645\u062a\u062c\u0631 \u0645\u0642\u0641\u0648\u0644 \u0639\u0644\u0649 \u0627\u0644\u062a\u0644\u064a\u0641\u0648\u0646\u060c \u0648\u0645\u0634 \u0647\u064a\u0628\u0627\u0646 \u0645\u0642\u0641\u0648\u0644 \u0639\u0644\u0649 \u0627\u0644\u0645\u0648\u0642\u0639 \u0644\u062d\u062f \u0645\u0627 \u0627\u0644\u0645\u062a\u062c\u0631 \u064a\u062a\u0641\u0639\u0651\u0644."

    /**
     * Only the exact value "1" counts as closed, so a missing key or "0" reads as open.
     */
    fun isClosed(db: Db): Boolean = db.meta(CLOSED) == "1"
    fun reason(db: Db): String = db.meta(REASON) ?: ""
    fun closedAt(db: Db): String = db.meta(AT) ?: ""

    /** Closes the store. Reason is required — a blank reason returns false and nothing is written. */
    fun close(db: Db, reason: String, nowIso: String): Boolean {
        // The reason is trimmed and then capped at REASON_CAP (200) characters. The blank check
        // runs after trimming, so a whitespace-only reason is rejected before any meta is written.
        val clean = reason.trim().take(REASON_CAP)
        if (clean.isBlank()) return false
        db.setMeta(CLOSED, "1")
        db.setMeta(REASON, clean)
        db.setMeta(AT, nowIso)
        return true
    }

    fun reopen(db: Db) {
        db.setMeta(CLOSED, "0")
        // Reason and time are reset to empty strings rather than removed, so reason() and
        // closedAt() return "" after a reopen.
        db.setMeta(REASON, "")
        db.setMeta(AT, "")
    }

    /** The banner line above the home tiles when closed. Empty reason still reads sensibly. */
    fun homeLine(reason: String): String {
        val r = reason.trim()
        // With a blank reason the colon is left out, so the banner never shows a dangling ": ".
        val colon = if (r.isBlank()) "" else ": $r"
        return "المتجر متوقف مؤقتًا$colon · العملاء بيشوفوا كده على صفحة المتجر. اضغط تفتحه تاني."
    }

    /** The storefront payload; when open, reason and time are sent as JSON null. */
    fun payload(closed: Boolean, reason: String, atIso: String): JSONObject = JSONObject()
        .put("closed", closed)
        .apply {
            if (closed) {
                // The cap is applied again here, so a reason longer than 200 characters is never
                // sent even if one was stored.
                put("closedReason", reason.trim().take(REASON_CAP))
                put("closedAtUtc", atIso)
            } else {
                put("closedReason", JSONObject.NULL)
                put("closedAtUtc", JSONObject.NULL)
            }
        }

    // ── Deletion safety net ────────────────────────────────────────────────────────────────

    /** Whether any local customers, sales or deferred invoices exist (summed row counts of the
     *  three tables); on error this reports true. */
    fun dataAtRisk(db: Db): Boolean = try {
        // All three counts are summed in one query, so any single non-empty table is enough to
        // report data at risk.
        val sql = "SELECT (SELECT COUNT(*) FROM Customers)+(SELECT COUNT(*) FROM Sales)+" +
                  "(SELECT COUNT(*) FROM DeferredInvoices)"
        db.readableDatabase.rawQuery(sql, null).use {
            it.moveToFirst()
            it.getLong(0) > 0
        }
    } catch (e: Exception) { true }

    /** How many deferred invoices (open customer orders) this store has. */
    fun openOrders(db: Db): Int = try {
        db.readableDatabase.rawQuery("SELECT COUNT(*) FROM DeferredInvoices", null).use {
            // An empty cursor or a failed query counts as zero orders.
            if (it.moveToFirst()) it.getInt(0) else 0
        }
    } catch (e: Exception) { 0 }

    /**
     * Zero or negative yields an empty line. Counts of 1 and 2 have their own wording, and 3 or
     * more interpolate n.
     */
    fun openOrdersLine(n: Int): String = when {
        n <= 0 -> ""
        n == 1 -> "عندك طلب آجل واحد لسه مفتوح، وبعد الحذف مش هتقدر تخلصه."
        n == 2 -> "عندك طلبين آجل لسه مفتوحين، وبعد الحذف مش هتقدر تخلصهم."
        else -> "عندك $n طلبات آجل لسه مفتوحة، وبعد الحذف مش هتقدر تخلصها."
    }

    /** The one-line status shown on the admin Settings tile. */
    fun settingsLine(db: Db): String =
        if (isClosed(db)) "متوقف مؤقتًا · ${reason(db)}"
        else "مفتوح · العملاء بيشوفوا المتجر عادي"
}
