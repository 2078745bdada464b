package com.sydevia.salepush

import java.math.BigDecimal

/**
 * Turns the server's reply to POST /api/v1/pos/sales into a [PushOutcome].
 * The JSON body's "error" field names the case; it is checked before the
 * status fallbacks. Pure — no I/O.
 */
object Classifier {
    fun classify(r: HttpReply): PushOutcome {
        // An unparseable body counts as empty, so the status alone decides.
        val obj = Json.obj(r.body) ?: emptyMap()
        val error = (obj["error"] as? String)?.takeIf { it.isNotBlank() }
        return when {
            // A replayed sale may come back 2xx flagged as a duplicate.
            r.status in 200..299 && (obj["duplicate"] == true || error == "duplicate") ->
                PushOutcome.Duplicate(str(obj["saleId"]))
            r.status in 200..299 -> PushOutcome.Accepted(str(obj["saleId"]), dec(obj["total"]))
            error == "duplicate" -> PushOutcome.Duplicate(str(obj["saleId"]))
            error == "client_sale_id_reused" -> PushOutcome.ClientSaleIdReused(str(obj["saleId"]))
            error == "insufficient_stock" -> PushOutcome.InsufficientStock(
                productId = str(obj["productId"]),
                productName = str(obj["productName"]),
                requested = dec(obj["requested"]),
                available = dec(obj["available"]),
            )
            error == "unknown_product" -> PushOutcome.UnknownProduct(str(obj["productId"]))
            error == "product_inactive" ->
                PushOutcome.ProductInactive(str(obj["productId"]), str(obj["productName"]))
            error == "price_mismatch" -> PushOutcome.PriceMismatch(
                productId = str(obj["productId"]),
                productName = str(obj["productName"]),
                cataloguePrice = dec(obj["cataloguePrice"]),
                branchPrice = dec(obj["branchPrice"]),
                clientPrice = dec(obj["clientPrice"]),
            )
            error == "sale_not_saved" -> PushOutcome.SaleNotSaved(str(obj["errCode"]))
            error == "insufficient_payment" ->
                PushOutcome.InsufficientPayment(dec(obj["total"]), dec(obj["cashPaid"]))
            error == "invalid_request" ->
                PushOutcome.InvalidRequest(str(obj["field"]), str(obj["message"]))
            error == "discount_too_large" -> PushOutcome.DiscountTooLarge(
                maxDiscount = dec(obj["maxDiscount"]),
                maxDiscountPercent = dec(obj["maxDiscountPercent"]),
                lineDiscount = dec(obj["lineDiscount"]),
                configured = obj["configured"] as? Boolean,
            )
            error == "busy" || r.status == 429 -> PushOutcome.Busy(dec(obj["attempts"])?.toInt())
            error == "unauthorized" || r.status == 401 || r.status == 403 -> PushOutcome.Unauthorized(r.status)
            // No such endpoint at this address: the base URL points elsewhere.
            r.status == 404 && error == null -> PushOutcome.BadConfig("HTTP 404 at the sales endpoint")
            r.status >= 500 && error == null -> PushOutcome.ServerError(r.status)
            // Unknown codes: 4xx is parked, anything else (5xx, 1xx, 3xx) is retried.
            else -> PushOutcome.Unexpected(r.status, r.body, r.status !in 400..499, error)
        }
    }

    /** A JSON value as text; numbers in plain form so ids compare as written. */
    private fun str(v: Any?): String? = when (v) {
        null -> null
        is BigDecimal -> v.toPlainString()
        else -> v.toString()
    }

    /** A JSON number (or numeric string) as BigDecimal. */
    private fun dec(v: Any?): BigDecimal? = when (v) {
        is BigDecimal -> v
        is String -> v.trim().toBigDecimalOrNull()
        else -> null
    }
}
