/*
 * Sorts raw activity action strings into six filter groups and gives each action an Arabic display
 * label. `all` keeps the group keys in a fixed order with their Arabic labels. `of` picks a group,
 * and ActivityQuery uses it to filter log rows. `ar` returns the action itself when it has no
 * label.
 */
package com.sydevia.cashier

object ActGroups {
    val all: LinkedHashMap<String, String> = linkedMapOf(
        "sales" to "المبيعات", "returns" to "المرتجعات", "deleted" to "المحذوفات",
        "edits" to "التعديلات", "stock" to "المخزون", "login" to "الدخول")

    /**
     * Rules are checked top to bottom, so "product.deleted" lands in deleted before the fallback,
     * and unmatched actions such as "expense.added" fall into edits.
     */
    fun of(a: String): String = when {
        a == "sale" -> "sales"
        a.startsWith("return") -> "returns"
        // This check runs before the stock rule, so any stock action ending in ".deleted" would
        // count as deleted.
        a == "cart.item_removed" || a == "cart.cleared" || a.endsWith(".deleted") -> "deleted"
        a.startsWith("stock") -> "stock"
        a == "login" || a == "logout" || a == "login.failed" -> "login"
        else -> "edits"
    }

    fun ar(a: String): String = when (a) {
        "sale" -> "بيع"; "return.full" -> "مرتجع كامل"; "return.item" -> "مرتجع صنف"
        "price.changed" -> "تعديل سعر في الفاتورة"; "qty.changed" -> "تعديل كمية في الفاتورة"
        "discount.changed" -> "تعديل خصم في الفاتورة"; "cart.item_removed" -> "حذف صنف من الفاتورة قبل البيع"
        "cart.cleared" -> "تفريغ الفاتورة"; "supplier.created" -> "إضافة مورد"; "supplier.edited" -> "تعديل مورد"
        "supplier.deleted" -> "حذف مورد"; "product.created" -> "إضافة منتج"; "product.edited" -> "تعديل منتج"
        "product.deleted" -> "حذف منتج"; "stock.adjusted" -> "تعديل مخزون"; "invoice.deleted" -> "حذف فاتورة"
        "customer.created" -> "إضافة عميل"; "customer.edited" -> "تعديل عميل"; "customer.deleted" -> "حذف عميل"
        "expense.added" -> "مصروف"; "supplier.payment" -> "دفعة مورد"; "customer.payment" -> "سداد دين عميل"
        "return.debt.fallback" -> "مرتجع: العميل اتطابق بالاسم أو التليفون"
        "return.debt.unmatched" -> "مرتجع: العميل مش متطابق والدين ما اتخصمش"
        "login" -> "دخول"; "logout" -> "خروج"; "login.failed" -> "دخول فاشل"
        else -> a
    }
}
