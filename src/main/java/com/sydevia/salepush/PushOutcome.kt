package com.sydevia.salepush

import java.math.BigDecimal

/**
 * The classified outcome of one sale push. Carries both the Arabic operator
 * copy and the stable diagnostic [code] + [disposition], so diagnosis only
 * ever uses the code, never the Arabic text.
 */
sealed class PushOutcome(val disposition: Disposition, val code: String) {

    /**
     * Only this text varies per case; classification relies on the disposition and code fixed in
     * each constructor.
     */
    abstract fun messageAr(): String

    /** Optional diagnostic detail for logs. Subclasses override. */
    open val logDetail: String?
        get() = null

    /** Server accepted and created the sale. */
    data class Accepted(val saleId: String?, val total: BigDecimal?) :
        PushOutcome(Disposition.DONE, "accepted") {
        override fun messageAr(): String = "تم رفع الفاتورة للسيرفر"
    }

    /** The server already has this sale. */
    data class Duplicate(val saleId: String?) :
        PushOutcome(Disposition.DONE, "duplicate") {
        /**
         * Shares DONE with Accepted, so a sale the server already has is treated as finished
         * rather than pushed again.
         */
        override fun messageAr(): String = "الفاتورة مرفوعة من قبل، لم تتكرر"
    }

    /** Idempotency collision: the device's client_sale_id was reused for DIFFERENT content. Park for operator repair. */
    data class ClientSaleIdReused(val saleId: String?) :
        PushOutcome(Disposition.REJECTED, "client_sale_id_reused") {
        /**
         * Unlike Duplicate this is REJECTED: the id matched but the content differed, so the sale
         * is not considered uploaded.
         */
        override fun messageAr(): String = "رقم الفاتورة مستخدم من قبل بمحتوى مختلف، لم تُرفع"
    }

    /** The server doesn't have enough stock for a line. */
    data class InsufficientStock(
        val productId: String?,
        val productName: String?,
        val requested: BigDecimal?,
        val available: BigDecimal?,
    ) : PushOutcome(Disposition.REJECTED, "insufficient_stock") {
        override fun messageAr(): String =
            "المخزون على السيرفر لا يكفي: ${productName ?: productId} " +
                "(المطلوب ${requested?.let { Json.num(it) }}، المتاح ${available?.let { Json.num(it) }})"
    }

    /**
     * REJECTED, so it is parked rather than retried.
     */
    data class UnknownProduct(val productId: String?) :
        PushOutcome(Disposition.REJECTED, "unknown_product") {
        override fun messageAr(): String = "صنف غير موجود على السيرفر: $productId"
    }

    /** The product exists on the server but is paused there. Park for operator repair. */
    data class ProductInactive(val productId: String?, val productName: String?) :
        PushOutcome(Disposition.REJECTED, "product_inactive") {
        override fun messageAr(): String = "الصنف موقوف على السيرفر: ${productName ?: productId}"
    }

    /** The price on the sale doesn't match the server's price for this product. */
    data class PriceMismatch(
        val productId: String?,
        val productName: String?,
        val cataloguePrice: BigDecimal?,
        val branchPrice: BigDecimal?,
        val clientPrice: BigDecimal?,
    ) : PushOutcome(Disposition.REJECTED, "price_mismatch") {
        override fun messageAr(): String {
            // Falls back from name to id to a generic word, so the message never shows a null
            // item.
            val item = productName ?: productId ?: "الصنف"
            // The branch price wins over the catalogue price when present.
            val serverPrice = branchPrice ?: cataloguePrice
            // Missing prices become placeholder text rather than "null".
            val serverPriceText = serverPrice?.let { Json.num(it) } ?: "غير معروف"
            val submittedPriceText = clientPrice?.let { Json.num(it) } ?: "غير معروف"
            return "سعر «$item» على السيرفر $serverPriceText، واللي في الفاتورة $submittedPriceText. " +
                "راجع السعر في السطر ده وعدّله، وارن الفاتورة تاني. الفاتورة محفوظة " +
                "على التليفون ومترفعتش للسيرفر."
        }
    }

    /** The server didn't save the sale; it is retried. */
    data class SaleNotSaved(val errCode: String?) :
        PushOutcome(Disposition.RETRY, "sale_not_saved") {
        override fun messageAr(): String = "السيرفر لم يحفظ الفاتورة، ستُعاد المحاولة"
    }

    /** The cash paid is less than the sale total; refuse. */
    data class InsufficientPayment(val total: BigDecimal?, val cashPaid: BigDecimal?) :
        PushOutcome(Disposition.REJECTED, "insufficient_payment") {
        /**
         * Total comes first, then the cash paid.
         */
        override fun messageAr(): String =
            "المدفوع أقل من الإجمالي (${total?.let { Json.num(it) }} / ${cashPaid?.let { Json.num(it) }})"
    }

    /** The server refused the payload itself; refuse. */
    data class InvalidRequest(val field: String?, val message: String?) :
        PushOutcome(Disposition.REJECTED, "invalid_request") {
        /**
         * Trimming drops the trailing spaces left when field or message is null.
         */
        override fun messageAr(): String =
            "السيرفر رفض البيانات: ${field.orEmpty()} ${message.orEmpty()}".trim()
    }

    /** A line's discount is over the shop's cap; parked for operator repair. */
    data class DiscountTooLarge(
        /** The shop's absolute per-line cap, when the server returned it. */
        val maxDiscount: BigDecimal?,
        /** The shop's per-line cap in percent, when the server returned it. */
        val maxDiscountPercent: BigDecimal? = null,
        /** The discount sent for the offending line. */
        val lineDiscount: BigDecimal? = null,
        /** False when the shop has no discount cap set, which blocks discounts entirely. */
        val configured: Boolean? = null,
    ) : PushOutcome(Disposition.REJECTED, "discount_too_large") {
        /**
         * Only an explicit false takes this branch; null means the server didn't say, so the cap
         * wording below is used.
         */
        override fun messageAr(): String =
            if (configured == false) {
                "الخصم متوقف على المحل دلوقتي لأن محدش حدد له حد. فعّله من إعدادات المحل وارن " +
                    "الفاتورة تاني. الفاتورة محفوظة على التليفون ومترفعتش للسيرفر."
            } else {
                val rawMax = maxDiscount
                    ?.let { Json.num(it) }
                // Without an amount cap the message still names a limit, just without a number.
                val maxAmountText = if (rawMax != null) {
                    "أقصى خصم $rawMax جنيه على السطر ده"
                } else {
                    "أقصى خصم مسموح على السطر ده"
                }
                // A null percent drops the figure but keeps the reference to the shop setting.
                val maxPercentText = maxDiscountPercent?.let {
                    "وده حد المحل %" +
                        Json.num(it) +
                        " اللي انت محدده في الإعدادات"
                } ?: "وده حد المحل اللي انت محدده في الإعدادات"
                // Empty when no amount cap came back, so the advice to lower the discount then
                // names no figure.
                val correctAmount = rawMax?.let { " لحد $it جنيه أو أقل" }.orEmpty()
                "الخصم على السطر ده أكبر من المسموح: $maxAmountText، $maxPercentText. " +
                    "قلّل الخصم$correctAmount وارن الفاتورة تاني. الفاتورة محفوظة " +
                    "على التليفون ومترفعتش للسيرفر."
            }
    }

    /**
     * The detail is not shown to the operator; the message is fixed.
     */
    data class BadConfig(val detail: String) :
        PushOutcome(Disposition.BLOCKED, "bad_config") {
        override fun messageAr(): String = "عنوان السيرفر غير صحيح"
    }

    /** The server is busy; it is retried. */
    data class Busy(val attempts: Int?) :
        PushOutcome(Disposition.RETRY, "busy") {
        /**
         * Attempts are not shown in the message.
         */
        override fun messageAr(): String = "السيرفر مشغول، ستُعاد المحاولة"
    }

    /** The device key was refused; re-pair required, stop the loop. */
    data class Unauthorized(val status: Int) :
        PushOutcome(Disposition.BLOCKED, "unauthorized") {
        override fun messageAr(): String = "مفتاح الجهاز غير مقبول ($status)، اربط الجهاز من جديد"
    }

    /** Device has no saved server URL / key (not paired). */
    object NotConfigured : PushOutcome(Disposition.BLOCKED, "not_configured") {
        override fun messageAr(): String = "عنوان السيرفر أو مفتاح الجهاز غير مضبوط"
    }

    /** A server error with the given status; it is retried. */
    data class ServerError(val status: Int) :
        PushOutcome(Disposition.RETRY, "server_error") {
        override fun messageAr(): String = "خطأ من السيرفر ($status)، ستُعاد المحاولة"
    }

    /** Request never reached the server. */
    data class Offline(val reason: String) :
        PushOutcome(Disposition.RETRY, "offline") {
        /**
         * The reason is not shown to the operator; only the code and disposition identify it.
         */
        override fun messageAr(): String = "لا يوجد اتصال بالسيرفر، الفاتورة محفوظة وستُرفع لاحقاً"
    }

    /** Any other response: retried when [retry] is set, parked otherwise. */
    data class Unexpected(
        val status: Int,
        val body: String,
        val retry: Boolean,
        /** An error code the server sent, recorded for diagnostics only. */
        val serverCode: String? = null,
    ) : PushOutcome(
        if (retry) Disposition.RETRY else Disposition.REJECTED,
        "unexpected",
    ) {
        /**
         * Blank or null serverCode yields just the status; status 502 with code "x" gives "502 -
         * x".
         */
        override val logDetail: String
            get() = if (serverCode.isNullOrBlank()) "$status" else "$status - $serverCode"

        /**
         * The same retry flag sets the disposition in the constructor, so the RETRY message always
         * pairs with a retried push and the parked message with REJECTED.
         */
        override fun messageAr(): String =
            if (retry)
                "السيرفر رد برد غير متوقع، وهنحاول تاني"
            else
                "السيرفر رفض الفاتورة ومعرفناش السبب. الفاتورة محفوظة على التليفون " +
                    "ومترفعتش للسيرفر. جرّب ترنها تاني، ولو اترفضت تاني كلّم الدعم."
    }
}
