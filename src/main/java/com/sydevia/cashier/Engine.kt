package com.sydevia.cashier

import android.database.sqlite.SQLiteDatabase
import java.util.Date

/**
 * الكيان الوحيد الذي يحوّل «أحداث دفترية» إلى صفوف في قاعدة البيانات المحلية.
 *
 * كل حدث يُطبَّق مرة واحدة: يُسجَّل معرّفه في DriveSyncApplied، والمكرّر أو
 * ذو النوع غير المعروف يُتجاهَل بهدوء.
 */
class Engine(
    /** صاحب البيانات — للكتابة وقراءة الإعدادات. */
    internal val db: Db,
    /** بصمة هذا الجهاز. */
    val deviceId: String,
    /** رمز هذا الجهاز. */
    val deviceCode: String,
    /** مصدر معدّل ضريبة مثبّت؛ إن غاب يُقرأ المعدّل من إعداد الدكان. */
    private val pinnedTaxRate: (() -> Double)? = null,
    /** من يُعزى إليه ما يُطبَّق. */
    private val actor: () -> String = { "" },
    /** هل يُسمح لهذا الجهاز بإتمام البيع. */
    private val mayCompleteSale: () -> Boolean = { true }
) {

    companion object {
        /** أنواع الأحداث التي يعرف المحرّك تطبيقها. */
        val KNOWN: Set<String> = setOf(
            "activity.log", "product.upsert", "product.delete", "category.upsert", "stock.delta",
            "sale.create", "sale.return", "customer.upsert", "customer.delta", "customer.delete",
            "customer.setBalance", "supplier.upsert", "supplier.delta", "supplier.delete", "expense.add",
            "row.expenses", "row.supplierPayments", "row.delete", "removal.create", "removal.delete",
            "customer.discount", "customer.discount.delete", "category.delete", "sale.return.void",
            "row.treasury", "deferred.upsert", "deferred.delete", "shop.profile", "shop.social",
            "user.upsert", "user.delete", "advisor.expected", "salary.upsert", "salary.delete"
        )
    }

    var onUserEvent: ((Ev) -> Unit)? = null
    /** فرع الجهاز للمزامنة. */
    @Volatile var syncBranchId: String? = null

    private val invCols =
        "SaleId,ExternalInvoiceNumber,CustomerName,CustomerPhone,AccountValue,PaidValue,PaymentMethod,RemainingValue,Timestamp,CashierName,Discount,InvoiceNote,ChangeValue,CreditGivenValue,CreditUsedValue"

    internal fun now(): String = Fmt.iso(Date())

    /** معدّل الضريبة: المثبّت إن وُجد، وإلا إعداد shop.taxRate، وإلا 0. */
    fun taxRate(): Double {
        val pinned = pinnedTaxRate
        if (pinned != null) return pinned()
        return db.meta("shop.taxRate")?.toDoubleOrNull() ?: 0.0
    }

    fun isKnown(type: String): Boolean = type in KNOWN

    internal fun d(): SQLiteDatabase = db.writableDatabase

    /**
     * يُطبَّق حدث واحد. يُرجع true إذا نُفِّذ، وfalse إذا كان مكرّراً أو نوعاً غير
     * معروف — الحالتان تُقبَلان بهدوء.
     */
    fun apply(e: Ev): Boolean {
        var applied = false
        val db = d()
        db.beginTransaction()
        try {
            val dup = db.rawQuery("SELECT 1 FROM DriveSyncApplied WHERE EventId=?", arrayOf(e.eventId))
                .use { it.moveToFirst() }
            if (!dup && isKnown(e.type)) {
                applyBody(db, e)
                db.execSQL("INSERT INTO DriveSyncApplied(EventId,AppliedAt) VALUES(?,?)", arrayOf(e.eventId, now()))
                applied = true
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // خارج المعاملة: يُبلَّغ المستمع بتغييرات المستخدمين، وخطؤه لا يُفشل التطبيق.
        if (applied && (e.type == "user.upsert" || e.type == "user.delete")) {
            try { onUserEvent?.invoke(e) } catch (_: Exception) {}
        }
        return applied
    }

    /** يُطبَّق دفعة بعد ترتيبها. يُرجع عدد الأحداث المُنفَّذة فعلاً (دون المكرّرة). */
    fun applyAll(list: List<Ev>): Int {
        var n = 0
        for (ev in list.sortedWith(compareBy({ it.localSeq }, { it.deviceId }, { it.receivedAt }))) {
            try { if (apply(ev)) n++ } catch (_: Exception) {
                // حدث تالف لا يُسقط ما بعده.
            }
        }
        return n
    }
}
