package com.sydevia.assistant

class AssistantEngine(
    private val ds: AssistantDataSource,
    private val todayEpochDay: Long
) {
    fun negativeStock(maxLines: Int): Card {
        // Ascending sort puts the most negative balance first, so take(maxLines) keeps the worst
        // items.
        val neg = ds.products().filter { it.qty < 0 }.sortedBy { it.qty }
        if (neg.isEmpty()) return Card(
            Card.Kind.SUMMARY, "أصناف بالسالب",
            "مفيش صنف رصيده بالسالب دلوقتي.", tableCaption = "رصيد الفرع"
        )
        // Arabic counting: 1 and 2 have their own forms, 3–10 take the plural noun, and 11 and up
        // take the singular.
        val s = when { neg.size == 1 -> "صنف واحد رصيده بالسالب"; neg.size == 2 -> "صنفين رصيدهم بالسالب"
                       neg.size <= 10 -> "${neg.size} أصناف رصيدهم بالسالب"; else -> "${neg.size} صنف رصيدهم بالسالب" } +
            "، يعني الجرد مش متطابق مع الدفاتر."
        return Card(
            Card.Kind.SUMMARY, "أصناف بالسالب", s,
            bullets = neg.take(maxLines).map { "${it.name}: ${it.qty}" } +
                if (neg.size > maxLines) listOf("وغيرهم ${neg.size - maxLines}.") else emptyList(),
            tableCaption = "رصيد الفرع", widgetMessage = "راجع الجرد على الأصناف دي قبل ما تطلب منها.")
    }

    fun averageInvoice(): Card {
        if (!ds.hasInvoices) return Card(
            Card.Kind.SUMMARY, "متوسط الفاتورة",
            "الفواتير لسه مش متوصلة بالمساعد على الجهاز ده."
        )
        val invs = ds.findInvoices("")
        if (invs.isEmpty()) return Card(
            Card.Kind.SUMMARY, "متوسط الفاتورة",
            "مفيش فواتير مسجلة أقدر أحسب منها.", tableCaption = "الفواتير"
        )
        val sum = invs.sumOf { it.total }
        val avg = sum / invs.size
        val lowest = invs.minByOrNull { it.total }
        val highest = invs.maxByOrNull { it.total }
        val s = "متوسط ${arCount(invs.size, "فاتورة واحدة", "فاتورتين", "فواتير", "فاتورة")}: ${money(avg)} ج، " +
            "وإجماليهم ${money(sum)} ج."
        // With a single invoice the lowest and highest equal the average, so they are omitted.
        val widget = if (invs.size > 1) listOfNotNull(
            lowest?.let { "أقل فاتورة: ${money(it.total)} ج" },
            highest?.let { "أعلى فاتورة: ${money(it.total)} ج" }
        ) else emptyList()
        return Card(
            Card.Kind.SUMMARY, "متوسط الفاتورة", s,
            widgetTitle = "متوسط على اللي عندي في الجهاز، مش على كل تاريخ المحل",
            bullets = widget,
            tableCaption = "آخر ${invs.size} فاتورة"
        )
    }

    fun stockValue(): Card {
        // Negative balances are excluded so they don't reduce the shelf value.
        val inStock = ds.products().filter { it.qty > 0 }
        if (inStock.isEmpty()) return Card(
            Card.Kind.SUMMARY, "قيمة البضاعة",
            "مفيش صنف في الرصيد دلوقتي.", tableCaption = "رصيد الفرع"
        )
        // A null or zero cost leaves the item out of the cost total. It still counts toward retail
        // and is reported through missingCost.
        val costed = inStock.filter { (it.cost ?: 0.0) > 0 }
        val missingCost = inStock.size - costed.size
        val atCost = costed.sumOf { it.qty * (it.cost ?: 0.0) }
        val atRetail = inStock.sumOf { it.qty * it.salePrice }
        val extra = if (missingCost > 0)
            "\nوفيه ${arCount(missingCost, "صنف واحد", "صنفين", "أصناف", "صنف")} من غير سعر شراء مسجل، محسوب في سعر البيع بس."
        else ""
        return Card(
            Card.Kind.SUMMARY, "قيمة البضاعة",
            "اللي على الرف بـ ${money(atCost)} ج بسعر الشراء، " +
            "وبيتباع بـ ${money(atRetail)} ج.$extra",
            bullets = listOf(
                "بسعر الشراء: ${money(atCost)} ج",
                "بسعر البيع: ${money(atRetail)} ج",
                "${arCount(inStock.size, "صنف واحد", "صنفين", "أصناف", "صنف")} في الرصيد"
            ),
            tableCaption = "رصيد الفرع وأسعار الشراء",
        )
    }

    fun salesYesterday(): Card = salesTotal(todayEpochDay - 1, todayEpochDay - 1, "امبارح")

    fun salesTotal(fromEpochDay: Long, toEpochDay: Long, label: String): Card {
        val rows = ds.salesHistory(fromEpochDay, toEpochDay, todayEpochDay)
        val qty = rows.sumOf { it.qty }
        val val_ = valued(rows)
        // The previous period has the same length and ends the day before this one starts.
        val days = (toEpochDay - fromEpochDay + 1).coerceAtLeast(1)
        val prevVal = valued(ds.salesHistory(fromEpochDay - days, fromEpochDay - 1, todayEpochDay))
        return when {
            // Checked before valuation, so rows that sum to zero pieces show "no sales" even when
            // prices are unknown.
            qty == 0 -> Card(
                Card.Kind.SUMMARY, "مبيعات $label",
                "مفيش مبيعات مسجلة $label.", tableCaption = "مبيعات $label",
                widgetMessage = "مفيش حركة، شوف إيه اللي واقف وابدأ بيه."
            )
            !val_.complete -> {
                // The known part is shown only when at least one row has a price.
                val whyVal = if (val_.rows > val_.unknownRows)
                    " المعروف منها ${money(val_.known)} ج من ${val_.rows - val_.unknownRows} سطر."
                else ""
                Card(
                    Card.Kind.SUMMARY, "مبيعات $label",
                    "اتباع $qty قطعة $label. إجمالي الفلوس مش معروف: السعر اللي اتباع بيه مش مسجل لـ ${val_.unknownRows} من ${val_.rows} سطر.$whyVal",
                    tableCaption = "مبيعات $label",
                    widgetTitle = "مش بحسب بسعر الصنف النهاردة عشان ممكن يكون اتغيّر"
                )
            }
            else -> {
                val known = val_.known
                var compare: String? = "دي أول فترة فيها مبيعات، كمّل وسجّل كل بيعة."
                // With no earlier rows, the "first period" message stays. Earlier rows with
                // unknown prices give no comparison (null). A complete earlier period that sold
                // for 0 also keeps the default message, which avoids a percentage of zero.
                if (prevVal.complete && prevVal.rows > 0) {
                    val diff = known - prevVal.known
                    if (prevVal.known > 0) {
                        compare = when {
                            // The band is ±10% of the earlier total. For example, earlier 1000 and
                            // now 1100 gives diff 100 ≥ 100, so it counts as better. 1050 falls in
                            // the "about the same" branch.
                            diff >= prevVal.known * 0.10 ->
                                "أحسن من الفترة اللي فاتت بـ ${money(diff)} ج."
                            diff <= -prevVal.known * 0.10 ->
                                "أقل من الفترة اللي فاتت بـ ${money(-diff)} ج."
                            else -> "زي الفترة اللي فاتت تقريبًا، مفيش فرق يستاهل."
                        }
                    }
                } else if (prevVal.rows != 0) {
                    compare = null
                }
                Card(
                    Card.Kind.SUMMARY, "مبيعات $label",
                    "إجمالي مبيعات $label: ${money(known)} ج - $qty قطعة.",
                    tableCaption = "مبيعات $label",
                    widgetTitle = if (prevVal.complete && prevVal.known > 0)
                        "الفترة اللي فاتت: ${money(prevVal.known)} ج" else null,
                    widgetMessage = compare
                )
            }
        }
    }
}
