package com.sydevia.salepush

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest

/**
 * A sale built on the device.
 *
 * @param clientSaleId 1-64 chars once trimmed; identifies the sale.
 * @param paymentMethod e.g. "cash"/"card"/"transfer", 1-24 chars. Sent
 *   lower-cased; treated as cash only when it says cash.
 * @param cashPaid money handed over, at most 2 decimals; only sent when paying
 *   in cash.
 * @param note attached once to the sale (not per line), at most 500 chars.
 */
data class SaleDraft(
    val clientSaleId: String,
    val items: List<SaleLine>,
    val paymentMethod: String = "cash",
    val cashPaid: BigDecimal? = null,
    val note: String? = null,
) {
    init {
        // Length is checked after trimming, so " A1 " passes; the trimmed form is what gets sent
        // and fingerprinted.
        require(clientSaleId.trim().length in 1..64) { "clientSaleId must be 1-64 chars" }
        require(items.size in 1..100) { "a sale has 1-100 lines" }
        require(paymentMethod.trim().length in 1..24) { "paymentMethod must be 1-24 chars" }
        require((note ?: "").length <= 500) { "note is at most 500 chars" }
        cashPaid?.let {
            // stripTrailingZeros lets 5.000 pass as 5, while 5.005 is rejected.
            require(it.stripTrailingZeros().scale() <= 2) { "cashPaid at most 2 decimals" }
        }
    }

    /** The trimmed clientSaleId - what is actually sent and fingerprinted. */
    val id: String get() = clientSaleId.trim()

    /** The payment method to send: trimmed and lower-cased. */
    val method: String get() = paymentMethod.trim().lowercase()

    /** cashPaid under a cash payment method only. */
    val cash: BigDecimal? get() = if (method == "cash") cashPaid else null

    /** The note to send - null becomes the empty string. */
    val noteText: String get() = note ?: ""

    /** The money the seller will collect for this sale. */
    fun total(): BigDecimal {
        // Each line is rounded before it is added, so the total is the sum of rounded lines rather
        // than the rounded raw sum.
        val amount = items.fold(BigDecimal.ZERO) { acc, line ->
            acc + roundMoney(line.quantity * line.unitPrice - (line.lineDiscount ?: BigDecimal.ZERO))
        }
        return roundMoney(amount)
    }

    /**
     * A SHA-256 hex fingerprint of what this sale contains: its lines (in a
     * fixed sorted order), payment method, cash paid and note.
     */
    fun fingerprint(): String {
        // Sorting on every field makes the fingerprint ignore line order, and lines that tie on
        // some fields still get a fixed order.
        val lines = items.sortedWith(
            compareBy(SaleLine::productId, SaleLine::unitPrice, SaleLine::quantity,
                { it.lineDiscount ?: BigDecimal.ZERO }),
        ).joinToString("|") {
            val disc = it.lineDiscount ?: BigDecimal.ZERO
            // A null discount and a zero discount produce the same text, so they hash alike.
            val tail = if (disc > BigDecimal.ZERO) "-" + num4(disc) else ""
            "${it.productId}:${num4(it.quantity)}:${num4(it.unitPrice)}$tail"
        }
        // Under a non-cash method, cash is null and "-" is written, so cashPaid does not change
        // the fingerprint. num4 makes 5.0 and 5.00 hash alike.
        val head = listOf(lines, method, cash?.let { num4(it) } ?: "-", noteText).joinToString("#")
        val digest = MessageDigest.getInstance("SHA-256").digest(head.toByteArray())
        // The 32 digest bytes become 64 lowercase hex characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** The sale as a JSON object. */
    fun toJson(): String = buildString {
        append("{\"clientSaleId\":").append(Json.quote(id)).append(",\"items\":[")
        items.forEachIndexed { i, it ->
            if (i > 0) append(',')
            append("{\"productId\":").append(it.productId)
            append(",\"quantity\":").append(Json.num(it.quantity))
            append(",\"unitPrice\":").append(Json.num(it.unitPrice))
            // The key is left out when the discount is null or zero.
            it.lineDiscount?.takeIf { d -> d > BigDecimal.ZERO }
                ?.let { d -> append(",\"lineDiscount\":").append(num4(d)) }
            append('}')
        }
        append("],\"paymentMethod\":").append(Json.quote(method))
        // Keys always present, null when unused.
        append(",\"cashPaid\":").append(cash?.let(Json::num) ?: "null")
        append(",\"note\":").append(Json.quote(noteText))
        append('}')
    }

    /** Up to 4 decimals, trailing zeros dropped, "-0" shown as "0". */
    private fun num4(v: BigDecimal): String =
        v.setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
            .let { if (it == "-0") "0" else it }

    companion object {
        /** Restores a draft from a parsed JSON map. */
        fun fromMap(m: Map<String, Any?>): SaleDraft = SaleDraft(
            clientSaleId = m["clientSaleId"] as String,
            items = (m["items"] as List<Map<String, Any?>>).map {
                // The SaleLine constructor runs its checks again, so a bad stored line throws
                // here.
                SaleLine(
                    productId = (it["productId"] as BigDecimal).toLong(),
                    quantity = it["quantity"] as BigDecimal,
                    unitPrice = it["unitPrice"] as BigDecimal,
                    lineDiscount = it["lineDiscount"] as? BigDecimal,
                )
            },
            paymentMethod = m["paymentMethod"] as? String ?: "cash",
            cashPaid = m["cashPaid"] as? BigDecimal,
            note = m["note"] as? String,
        )
    }
}
