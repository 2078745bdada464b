/*
 * Builds a local, deterministic recommendation from open orders, customer history, stock and past
 * sale records. run first totals demand across all orders to find short items. It then scores and
 * ranks each order, and walks that ranked queue against a projected stock, so an order is marked
 * to serve only if it still fits after the higher-ranked orders. Next it derives per-item daily
 * sale rates to suggest purchases, and when the sale history is long enough it asks spikes for
 * busy days in the next three days. untilText, dateLabel and waitText build the Arabic reason
 * strings attached to the results.
 */
package com.sydevia.cashier

import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * المستشار اللحظي — حتمي ومحلي، بأرقام من محاسبتك أنت.
 */
object Advisor {

    /**
     * Maps Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday, to an Arabic day name; any
     * value other than 1..6 falls to Saturday.
     */
    private fun dayName(dow: Int): String = when (dow) {
        1 -> "الأحد"; 2 -> "الاتنين"; 3 -> "التلات"; 4 -> "الأربع"
        5 -> "الخميس"; 6 -> "الجمعة"; else -> "السبت"
    }

    /** اسم اليوم + اليوم/الشهر. */
    fun dateLabel(epochDay: Long): String {
        // Adds 12 hours to the start of the epoch day so the instant sits at noon UTC, which keeps
        // the same calendar date in local zones within twelve hours of UTC.
        val c = Calendar.getInstance().apply { timeInMillis = epochDay * 86_400_000L + 43_200_000L }
        // Calendar.MONTH is zero-based, so one is added to show months 1..12.
        return "${dayName(c.get(Calendar.DAY_OF_WEEK))} ${c.get(Calendar.DAY_OF_MONTH)}/${c.get(Calendar.MONTH) + 1}"
    }

    /** مدة الانتظار بالساعات، أو بالأيام والساعات. */
    fun waitText(hours: Long): String = when {
        // Any value below 1, including a negative one, gets the less-than-an-hour text.
        hours < 1 -> "أقل من ساعة"
        hours < 24 -> "$hours ساعة"
        else -> {
            // Example: 50 hours gives d = 2 and h = 2; 48 hours gives h = 0, so the hours part is
            // dropped.
            val d = hours / 24
            val h = hours % 24
            if (h == 0L) "$d يوم" else "$d يوم و$h ساعة"
        }
    }

    private fun fmt(n: Double): String {
        // Whole numbers print without a decimal point, and others round to one decimal with
        // Locale.US so the separator is a dot; 2.0 prints 2 and 2.46 prints 2.5.
        if (n == floor(n)) return "${n.toLong()}"
        return String.format(Locale.US, "%.1f", n)
    }

    /**
     * history is looked up by key(customer), and expected maps an item code to a delivery date as
     * an epoch day.
     */
    fun run(
        orders: List<AdvOrder>,
        history: Map<String, AdvHistory>,
        stock: Map<String, Int>,
        names: Map<String, String>,
        facts: List<AdvFact>,
        nowMs: Long,
        expected: Map<String, Long> = emptyMap(),
    ): AdvResult {
        // 1) الناقص
        val totalNeed = HashMap<String, Int>()
        // Sums quantities per code over every line of every order, so the same code within one
        // order or across orders adds up.
        for (o in orders) for (l in o.lines) totalNeed[l.code] = (totalNeed[l.code] ?: 0) + l.qty
        val missing = totalNeed.entries
            .filter { it.value > (stock[it.key] ?: 0) }
            .map { (code, need) ->
                val nm = names[code]
                    ?: orders.flatMap { it.lines }.first { it.code == code }.name
                AdvShort(code, nm, need, stock[code] ?: 0)
            }
            .sortedByDescending { it.missing }

        // 2) الترتيب
        val maxPaid = orders.maxOfOrNull { history[key(it.customer)]?.paid ?: 0.0 } ?: 0.0
        val maxValue = orders.maxOfOrNull { it.value } ?: 0.0

        // Rows end up sorted by total score, highest first, with ties going to the earlier-created
        // order.
        val rawRows = orders.map { o ->
            val h = history[key(o.customer)]?.takeIf { it.purchases > 0 }
            // Whole hours since creation, floored by integer division and clamped at zero for
            // future timestamps.
            val hours = max(0L, (nowMs - o.createdAtMs) / 3_600_000L)
            // Wait and repeat points grow linearly and stop at their full weight once the
            // full-hours or full-count threshold is reached; a new customer gets the fixed
            // NEW_CUSTOMER score instead of repeat points.
            val waitScore = min(hours / AdvisorWeights.WAIT_FULL_HOURS, 1.0) * AdvisorWeights.WAIT
            val repeatScore = if (h == null) AdvisorWeights.NEW_CUSTOMER else min(h.purchases / AdvisorWeights.REPEAT_FULL_COUNT, 1.0) * AdvisorWeights.REPEAT
            // Paid and value points are shares of the batch maximum, so the top payer and the
            // largest order get the full weight; the zero checks avoid dividing by zero.
            val paidScore = if (h == null || maxPaid <= 0) 0.0 else (h.paid / maxPaid) * AdvisorWeights.PAID
            val valueScore = if (maxValue <= 0) 0.0 else (o.value / maxValue) * AdvisorWeights.VALUE
            ScoredOrder(o, h, hours, waitScore, repeatScore, paidScore, valueScore)
        }.sortedWith(compareByDescending<ScoredOrder> { it.total }.thenBy { it.order.createdAtMs })

        // رصيد متوقع لو اتجهزت الطلبات بالترتيب
        val projected = HashMap<String, Int>(stock)
        // Each order in rank order is checked against what remains of a stock copy after
        // higher-ranked serveable orders took their quantities.
        val rows = rawRows.mapIndexed { index, s ->
            val queue = index + 1
            // Grouping by code checks an item listed twice in one order against its combined
            // quantity.
            val shortages = s.order.lines.groupBy { it.code }
                .map { (code, ls) ->
                    val need = ls.sumOf { it.qty }
                    Triple(code, ls.first().name, need)
                }
                .filter { it.third > (projected[it.first] ?: 0) }
                .map { AdvShort(it.first, it.second, it.third, projected[it.first] ?: 0) }

            // Stock is reserved only for fully serveable orders, so a waiting order takes nothing
            // and a lower-ranked order may still be served.
            if (shortages.isEmpty()) s.order.lines.forEach { l -> projected[l.code] = (projected[l.code] ?: 0) - l.qty }

            // A blank customer name gets a placeholder label in the text.
            val cust = s.order.customer.ifBlank { "عميل بدون اسم" }
            val history = s.history
            val histLine = if (history == null) "عميل جديد (أول طلب)"
                           else "اشترى منك ${history.purchases} مرة وسدّد ${fmt(history.paid)}"
            var reason = "$cust: استنّى ${waitText(s.hours)} · $histLine · قيمة الطلب ${fmt(s.order.value)} · ${fmt(s.total)} من 100"
            // تحذير تشابه الأسماء
            val warning = if (history != null && history.sameName > 1)
                " ⚠ فيه ${history.sameName} عملاء بنفس الاسم والأرقام دي مجموعهم، راجع مين هو." else ""

            // Serveable orders get a stock-covers-it note; waiting orders list each short item
            // with need and projected stock, then the delivery timing from untilText. The
            // same-name warning is added when sameName is above 1.
            if (shortages.isEmpty()) reason += ". المخزون يكفيه كله دلوقتي." + warning
            else reason += ". ناقص: " + shortages.joinToString("، ") { "${it.name} (طالب ${it.need} والموجود ${it.have})" } +
                ". ${untilText(shortages, expected, nowMs, queue)}" + warning

            // Status depends only on whether shortages is empty.
            AdvRow(
                order = s.order, score = s.total, position = queue,
                status = if (shortages.isEmpty()) AdvStatus.SERVE else AdvStatus.WAIT,
                waitHours = s.hours,
                purchases = history?.purchases ?: 0, paid = history?.paid ?: 0.0,
                isNew = history == null,
                waitPts = s.waitScore, repeatPts = s.repeatScore, paidPts = s.paidScore, valuePts = s.valueScore,
                missing = shortages, reason = reason
            )
        }

        // 3) الاستعداد
        val oldest = facts.minOfOrNull { it.atMs } ?: 0L
        // Whole days back to the oldest fact, at least 1 when any fact exists; facts spanning 20.5
        // days give 20.
        val historyDays = if (facts.isEmpty()) 0 else max(1, ((nowMs - oldest) / 86_400_000L).toInt())
        val spikeEligible = historyDays >= AdvisorWeights.MIN_HISTORY_DAYS
        val spikeNote = when {
            facts.isEmpty() -> "لسه مفيش مبيعات مسجّلة، فمعدل البيع والأيام الزحمة مش متاحين."
            !spikeEligible -> "تاريخ المبيعات $historyDays يوم بس (محتاج 14 على الأقل)، فالأيام الزحمة مش متاحة لسه."
            else -> null
        }
        // Rates divide by at least 7 days and at most LOOKBACK_DAYS; 3 days of sales are spread
        // over 7.
        val horizonDays = max(7, min(historyDays, AdvisorWeights.LOOKBACK_DAYS))

        val soldQty = facts.groupBy { it.code }.mapValues { (_, fs) -> fs.sumOf { it.qty } }
        fun perDay(code: String): Double = (soldQty[code] ?: 0).toDouble() / horizonDays
        val prepareList = ArrayList<AdvPrepare>()
        // Only codes present in the stock map are considered.
        val allCodes = (totalNeed.keys + soldQty.keys).filter { stock.containsKey(it) }.toSet()
        for (code in allCodes) {
            val have = stock[code] ?: 0
            val ordered = totalNeed[code] ?: 0
            val perDay = perDay(code)
            val daysLeft = if (perDay > 0) have / perDay else null
            // Example: if ceil(COVER_DAYS × perDay) is 21, ordered is 5 and have is 10, then toBuy
            // is 16.
            val toBuy = ceil(AdvisorWeights.COVER_DAYS * perDay).toInt() + ordered - have
            // A suggestion needs a positive toBuy, and either open orders above stock or stock
            // lasting under 7 days.
            if (toBuy > 0 && (ordered > have || (daysLeft != null && daysLeft < 7))) {
                val name = names[code] ?: code
                val reason = buildString {
                    if (ordered > have) append("طلبات مفتوحة بـ $ordered والموجود $have. ")
                    if (perDay > 0) append("بيتباع ${fmt(perDay)} في اليوم" + if (daysLeft != null) " ويكفي ${fmt(daysLeft)} يوم. " else ". ")
                    append("لتغطية 14 يوم هات $toBuy.")
                }
                prepareList += AdvPrepare(code, name, have, ordered, perDay, daysLeft, toBuy, reason)
            }
        }
        // Items running out soonest come first; items with no sales sort as 9999 days, and ties go
        // to the larger purchase.
        val prepare = prepareList.sortedWith(compareBy<AdvPrepare> { it.daysLeft ?: 9999.0 }.thenByDescending { it.buy })

        // 4) أيام الزحمة
        val spikes = if (spikeEligible) spikes(facts, stock, names, nowMs, historyDays) else emptyList()

        return AdvResult(
            rows = rows,
            serve = rows.filter { it.status == AdvStatus.SERVE },
            wait = rows.filter { it.status == AdvStatus.WAIT },
            shortItems = missing, prepare = prepare, spikes = spikes, historyNote = spikeNote
        )
    }

    /**
     * Trimming and lowercasing let names that differ in case or surrounding spaces share one
     * history entry.
     */
    fun key(name: String): String = name.trim().lowercase()

    /**
     * نص ميعاد خدمة الطلب حسب مواعيد التوريد المسجّلة للأصناف الناقصة.
     */
    fun untilText(
        miss: List<AdvShort>,
        expected: Map<String, Long>,
        nowMs: Long,
        queue: Int
    ): String {
        // Today as a UTC epoch day, the same unit as the expected values.
        val today = nowMs / 86_400_000L
        val unplanned = miss.filter { expected[it.code] == null }
        // A missing date maps to Long.MAX_VALUE, so an unplanned item is never counted as late.
        val late = miss.filter { (expected[it.code] ?: Long.MAX_VALUE) < today }
        return when {
            unplanned.isNotEmpty() || late.isNotEmpty() -> {
                // A late item takes priority over unplanned ones; only the first late item is
                // named, while all unplanned items are listed.
                val first = (late.ifEmpty { unplanned }).first()
                when {
                    late.isNotEmpty() -> {
                        // The !! holds because every late item has a date.
                        val d = expected[first.code]!!
                        "ميعاد توريد ${first.name} اللي سجّلته (${dateLabel(d)}) عدّى والصنف لسه ناقص، حدّث الميعاد."
                    }
                    else -> "مفيش ميعاد توريد مسجّل لـ ${unplanned.joinToString("، ") { it.name }}، فمش هحدد يوم. لو وصل يتخدم بالترتيب رقم $queue."
                }
            }
            else -> {
                // كل الناقص له ميعاد توريد صحيح (اليوم أو قدام): هيتخدم بعد آخر واحد ميعاده
                val lastDay = miss.maxOf { expected[it.code]!! }
                "استنّى لحد ${dateLabel(lastDay)} (ميعاد التوريد اللي سجّلته)، وبعدها بالترتيب رقم $queue."
            }
        }
    }

    private fun calendarAt(ms: Long): Calendar =
        Calendar.getInstance().apply { timeInMillis = ms }

    /**
     * Counts days in the last days days, today being d = 0, that fall on dayOfWeek; 14 days hold
     * each weekday twice. The minimum of 1 keeps the divisor nonzero.
     */
    private fun occurrences(days: Int, nowMs: Long, dayOfWeek: Int): Int {
        var count = 0
        for (d in 0 until days) {
            if (calendarAt(nowMs - d * 86_400_000L).get(Calendar.DAY_OF_WEEK) == dayOfWeek) count++
        }
        return max(count, 1)
    }

    /** الأيام الزحمة في الـ 3 أيام الجاية مع ساعات الذروة وأكتر الأصناف مبيعًا في اليوم ده. */
    private fun spikes(
        facts: List<AdvFact>,
        stock: Map<String, Int>,
        names: Map<String, String>,
        nowMs: Long,
        historyDays: Int
    ): List<AdvSpike> {
        // Unlike run, this horizon has no 7-day floor, but spikes only runs once MIN_HISTORY_DAYS
        // is met.
        val horizonDays = min(historyDays, AdvisorWeights.LOOKBACK_DAYS)
        // Sets of sale ids count a sale with several lines once per weekday and once per hour,
        // while spikeItems sums quantities per weekday.
        val byDow = HashMap<Int, MutableSet<String>>()
        val spikeItems = HashMap<Int, HashMap<String, Int>>()
        val byHour = HashMap<Int, MutableSet<String>>()

        for (fact in facts) {
            // Facts with non-positive timestamps are skipped here, though run still counts them in
            // its rates.
            if (fact.atMs <= 0) continue
            val c = calendarAt(fact.atMs)
            val dow = c.get(Calendar.DAY_OF_WEEK)
            byDow.getOrPut(dow) { HashSet() }.add(fact.saleId)
            byHour.getOrPut(c.get(Calendar.HOUR_OF_DAY)) { HashSet() }.add(fact.saleId)
            val m = spikeItems.getOrPut(dow) { HashMap() }
            m[fact.code] = (m[fact.code] ?: 0) + fact.qty
        }

        val ordersPerDayOfWeek = HashMap<Int, Double>()
        for (d in 1..7) {
            // Distinct sales per occurrence of the weekday; 6 Friday sales over 2 Fridays give 3.
            ordersPerDayOfWeek[d] = (byDow[d]?.size ?: 0).toDouble() /
                occurrences(horizonDays, nowMs, d)
        }
        val vals = ordersPerDayOfWeek.values.toList()
        // The mean covers all seven weekdays, zeros included; with no sales at all, no spikes are
        // returned.
        val avg = vals.average()
        if (avg <= 0) return emptyList()

        // The two hours with the most distinct sales, in clock order, shown on every spike day.
        val busyHours = byHour.entries
            .sortedByDescending { it.value.size }
            .take(2)
            .map { it.key }
            .sorted()
            .joinToString(" و") { "$it:00" }

        val out = ArrayList<AdvSpike>()
        for (i in 0 until 3) {
            // Checks today and the next two days, keeping a day only if its expected sales reach
            // SPIKE_FACTOR times the weekday average.
            val ms = nowMs + i * 86_400_000L
            val c = calendarAt(ms)
            val dow = c.get(Calendar.DAY_OF_WEEK)
            val exp = ordersPerDayOfWeek[dow] ?: 0.0
            if (exp < avg * AdvisorWeights.SPIKE_FACTOR) continue

            val occ = occurrences(horizonDays, nowMs, dow)
            val items = spikeItems[dow] ?: HashMap()
            val sorted = items.entries.sortedByDescending { it.value }.take(3)
            val buy = sorted.map { (code, qty) ->
                val perAvg = ceil(qty.toDouble() / occ).toInt()
                val have = stock[code] ?: 0
                val name = names[code] ?: code
                val sh = max(0, perAvg - have)
                val reason = "عادة بيتباع منه $perAvg في ${dayName(dow)} والموجود $have" +
                    if (have < perAvg) " - ناقص $sh." else " - يكفي."
                // Reuses AdvPrepare with zero ordered, zero rate and a null daysLeft; buy holds
                // the shortfall.
                AdvPrepare(code, name, have, 0, 0.0, null, sh, reason)
            }

            val label = when (i) {
                0 -> "النهارده (${dayName(dow)})"
                1 -> "بكرة (${dayName(dow)})"
                else -> "بعد بكرة (${dayName(dow)})"
            }
            out += AdvSpike(dayLabel = label, avgSales = exp, normalAvg = avg, topItems = buy, hours = busyHours)
        }
        return out
    }
}
