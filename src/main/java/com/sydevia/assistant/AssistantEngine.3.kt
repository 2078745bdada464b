package com.sydevia.assistant

/*
 * Builds the assistant's summary cards from the data source and the model provider.
 */
class AssistantEngine(
    private val ds: AssistantDataSource,
    private val provider: AssistantModelProvider,
    private val todayEpochDay: Long
) {

    fun dailySummary(): Card {
        val today1 = ds.salesHistory(1)
        // Ranks by number of sale lines today, not quantity; ties go to the code seen first.
        val topCode = today1.groupingBy { it.code }.eachCount()
            .maxByOrNull { it.value }?.key

        val products = ds.products()
        val prodByCode = products.associateBy { it.code }
        val topName = topCode?.let { prodByCode[it]?.name }
        val hist30 = ds.salesHistory(30)
        val soldCodes30 = hist30.map { it.code }.toSet()
        val neverSold = products.filter { it.qty > 0 && it.code !in soldCodes30 }
        // Sold codes can include products now out of stock or missing from the product list, so
        // the difference can drop below zero and is clamped.
        val idleCount = (products.count { it.qty > 0 } - soldCodes30.size).coerceAtLeast(0)

        val intro = provider.summaryIntro(topName, idleCount) ?: "لا توجد بيانات."

        val weekQty = HashMap<String, Int>()
        for (r in ds.salesHistory(7)) weekQty[r.code] = (weekQty[r.code] ?: 0) + r.qty
        val movers = weekQty.entries
            .filter { prodByCode.containsKey(it.key) }
            .sortedByDescending { it.value }.take(3)

        // Valued at sale price.
        val cashTied = neverSold.sumOf { it.qty * it.salePrice }

        // Days of stock left for each product sold in the last 30 days; the nearest one under a week.
        val hist30b = ds.salesHistory(30)
        val qty30 = HashMap<String, Int>()
        for (r in hist30b) qty30[r.code] = (qty30[r.code] ?: 0) + r.qty
        val daysLeftOf = products.filter { (qty30[it.code] ?: 0) > 0 }.mapNotNull { p ->
            val perDay = (qty30[p.code] ?: 0) / 30.0
            if (perDay > 0) p to (p.qty / perDay) else null
        }
        val nearOut = daysLeftOf.filter { it.second < 7 }.minByOrNull { it.second }

        // With idle cash to report, only the intro's first sentence is kept.
        val tiedHinted = neverSold.isNotEmpty() && cashTied > 0 && intro.contains('.')
        val introText = if (tiedHinted) intro.substringBefore('.').trimEnd() + "." else intro

        // When today's top seller also leads the week, one combined sentence replaces the intro's
        // first sentence and that mover is dropped from the list.
        val bestAlreadyInIntro = topName != null && movers.isNotEmpty() &&
            prodByCode[movers.first().key]?.name == topName
        val restIntro = if (!tiedHinted && intro.contains('.')) intro.substringAfter('.').trim() else ""
        val bestLead = if (bestAlreadyInIntro) {
            val mv = movers.first()
            "أكثر صنف باع النهارده وأسرعه حركة: $topName، اتباع منه ${mv.value} في آخر 7 أيام." +
                (if (restIntro.isNotEmpty()) " $restIntro" else "")
        } else introText

        val otherMovers = if (bestAlreadyInIntro) movers.drop(1) else movers
        val body = StringBuilder(bestLead)
        otherMovers.takeIf { it.isNotEmpty() }?.let { top ->
            body.append("\n").append(top.joinToString("، ") { mv ->
                "${prodByCode[mv.key]?.name ?: mv.key}: ${fmt(mv.value.toDouble())}"
            })
        }
        if (neverSold.isNotEmpty() && cashTied > 0) {
            body.append("\n").append("كاش واقف في ${arIdle(neverSold.size)}: ${money(cashTied)} ج").append(".")
        }
        if (nearOut != null) {
            body.append("\n").append("قرب يخلص: ${nearOut.first.name} رصيده يكفي ${fmt(nearOut.second)} يوم").append(".")
        }

        val dayPlan = when {
            nearOut != null ->
                "ابدأ بـ ${nearOut.first.name}: رصيده يكفي ${fmt(nearOut.second)} يوم."
            neverSold.isNotEmpty() && cashTied > 0 ->
                "فيه ${money(cashTied)} ج كاش واقف، صفّي الواقف الأول."
            movers.isNotEmpty() ->
                "النهارده ماشي، خلّي ${prodByCode.getValue(movers.first().key).name} مليان."
            else -> "مفيش حركة النهارده، شوف إيه اللي واقف."
        }

        return Card(
            kind = Card.Kind.SUMMARY,
            title = "ملخص اليوم",
            body = body.toString(),
            xLabel = "مبيعات اليوم + 30 يوم",
            action = dayPlan,
            rows = arrayListOf()
        )
    }

    fun salesTotal(days: Int, label: String): Card =
        salesTotal(todayEpochDay - (days - 1), todayEpochDay, label)

    // Ranks customers by priced sales over the last [days] days.
    fun topCustomers(days: Int = 30, n: Int = 3): Card {
        if (!ds.hasCustomers) return Card(
            kind = Card.Kind.SUMMARY,
            title = "أكبر العملاء",
            body = "دليل العملاء لسه مش متوصل بالمساعد على الجهاز ده.",
        )
        val byId = ds.customers().mapNotNull { c -> c.id?.let { key -> key to c } }.toMap()

        val totals = HashMap<String, Double>()
        val lineCounts = HashMap<String, Int>()
        val dirtyByKey = byId.mapValues { it.value.name }
        val labelFor = mutableMapOf<String, String>()
        var noPriceLines = 0
        for (r in ds.salesHistory(days)) {
            // Lines with a customer id are keyed by the id; otherwise the trimmed, lowercased name
            // is keyed with an "n:" prefix so it cannot clash with an id; lines with neither are
            // skipped.
            val key = r.customerId?.takeIf { it.isNotBlank() }
                ?: r.customerName?.takeIf { it.isNotBlank() }?.let { "n:${it.trim().lowercase()}" }
                ?: continue
            // Id keys take the directory name; the last line seen sets the label.
            labelFor[key] = dirtyByKey[key] ?: r.customerName?.trim() ?: key.removePrefix("n:")
            val amt = charged(r)
            // Unpriced lines are counted separately and add to neither the totals nor the line
            // counts.
            if (amt == null) { noPriceLines++; continue }
            totals[key] = (totals[key] ?: 0.0) + amt
            lineCounts[key] = (lineCounts[key] ?: 0) + 1
        }

        val ranked = totals.entries.sortedByDescending { it.value }.take(n)
        if (ranked.isEmpty()) return Card(
            kind = Card.Kind.SUMMARY,
            title = "أكبر العملاء آخر $days يوم",
            body = "مفيش سطر بيع فيه اسم عميل في آخر $days يوم، فمقدرش أقول مين بيشتري أكتر.",
            xLabel = "مبيعات $days يوم",
        )
        val topKey = ranked.first().key
        val topName = labelFor[topKey] ?: topKey.removePrefix("n:")
        // Only id keys find a directory entry, so name-keyed customers get balance 0 and no
        // balance note.
        val topBalance = byId[topKey]?.balance ?: 0.0
        val topLines = arCount(lineCounts[topKey] ?: 0,
            "سطر بيع واحد", "سطرين بيع", "سطور بيع", "سطر بيع")
        val body = "أكبر عميل: $topName - ${money(ranked.first().value)} ج في $topLines."
        val balanceNote = if (topBalance > 0) "وعليه ${money(topBalance)} ج دلوقتي." else null
        val gaps = ranked.map { (key, net) ->
            "${labelFor[key] ?: key.removePrefix("n:")}: ${money(net)} ج"
        } + if (noPriceLines > 0)
            listOf("وفيه $noPriceLines سطر من غير سعر مسجل، مش محسوب") else emptyList()

        return Card(
            kind = Card.Kind.SUMMARY,
            title = "أكبر العملاء آخر $days يوم",
            body = body,
            xLabel = "مبيعات $days يوم",
            action = balanceNote,
            rows = gaps,
        )
    }

}
