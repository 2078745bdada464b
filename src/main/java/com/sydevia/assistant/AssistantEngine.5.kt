package com.sydevia.assistant

// Builds the answer cards for top sellers, expense totals, invoice lookup, total debt and customer balance.
class AssistantEngine(private val ds: AssistantDataSource) {
    fun topSellers(days: Int, n: Int): Card {
        val prods = ds.products().associateBy { it.code }
        val tally = HashMap<String, Int>()
        for (line in ds.salesHistory(days)) {
            tally[line.code] = (tally[line.code] ?: 0) + line.qty
        }
        // Sales for codes missing from the product list are dropped here, which is what lets the
        // lookups by code below use getValue and !! without failing.
        val ranked = tally.entries
            .filter { it.key in prods }
            .sortedByDescending { it.value }
            .take(n)
        if (ranked.isEmpty()) {
            return Card(Card.Kind.SUMMARY, "الأكثر مبيعًا", "مفيش مبيعات في الفترة دي.")
        }
        val leaderCode = ranked.first().key
        val leader = prods.getValue(leaderCode)
        // Example: 14 sold over 7 days gives 2 per day, so a stock of 10 lasts 5 days and falls
        // under the 7-day reorder threshold.
        val perDay = ranked.first().value.toDouble() / days
        // A zero or negative rate gets 999 days, which keeps it out of the under-7-days branch.
        val daysLeft = if (perDay > 0) leader.qty / perDay else 999.0
        val v = when {
            // This low-stock check comes first, so a stock of 3 or fewer wins over the days-left
            // estimate.
            leader.qty <= 3 && perDay >= 1 -> "${leader.name} هو اللي بيشيل البيع، ورصيدك ${leader.qty} بس. اطلبه."
            daysLeft < 7 -> "${leader.name} هو اللي بيشيل البيع، رصيده يكفي ${fmt(daysLeft)} يوم. اطلبه."
            else -> "${leader.name} هو اللي بيشيل البيع، رصيده يكفي. خلّيه مليان."
        }
        return Card(
            kind = Card.Kind.SUMMARY,
            heading = "الأكثر مبيعًا آخر $days يوم",
            body = ranked.mapIndexed { i, (c, q) -> "${i + 1}. ${prods[c]!!.name} - $q قطعة" }.joinToString("\n"),
            series = ranked.map { (c, q) -> "${prods.getValue(c).name}: $q قطعة" },
            detail = null,
            verdict = v,
            usage = "${leader.name} بيبيع ${fmt(perDay)} في اليوم",
        )
    }

    fun expensesTotal(days: Int, label: String): Card {
        val rows = ds.expenses(days)
        // An empty list is reported as the ledger not being connected, even if it is simply a
        // period with no expenses.
        if (rows.isEmpty()) {
            return Card(
                Card.Kind.SUMMARY,
                "مصاريف $label",
                "لسه مش متوصل بدفتر المصاريف - أول ما التطبيق يوصّله هجاوبك منه.",
            )
        }
        val total = rows.sumOf { it.amount }
        return Card(
            Card.Kind.SUMMARY,
            "مصاريف $label",
            "إجمالي المصاريف $label: ${money(total)} ج في ${rows.size} بند.",
            detail = "دفتر المصاريف",
        )
    }

    fun invoiceLookup(query: String): Card {
        val found = ds.findInvoices(query)
        // One message covers both no archive and no match, and the prefilled invoices action is
        // offered either way.
        return if (found.isEmpty()) {
            Card(
                Card.Kind.SUMMARY,
                "بحث الفواتير",
                "لسه مش متوصل بأرشيف الفواتير، أو مفيش فاتورة تطابق «$query».",
                action = Card.Action.PrefillForm("invoices", mapOf("filter" to query)),
                actionLabel = "افتح الفواتير",
            )
        } else {
            Card(
                Card.Kind.SUMMARY,
                "نتيجة البحث عن «$query»",
                found.take(3).joinToString("\n") { it.toString() },
                action = Card.Action.PrefillForm("invoices", mapOf("filter" to query)),
                actionLabel = "افتح الفواتير",
            )
        }
    }
    fun totalDebt(): Card {
        if (!ds.hasCustomers)
            return Card(Card.Kind.SUMMARY, "الديون", "دليل العملاء لسه مش متوصل بالمساعد على الجهاز ده.")
        val cs = ds.customers()
        // Sorted largest first, so the first entry is the biggest debt. Zero balances count as
        // neither owing nor credit.
        val owing = cs.filter { it.balance > 0 }.sortedByDescending { it.balance }
        val credit = cs.filter { it.balance < 0 }
        if (owing.isEmpty()) {
            val extra = if (credit.isNotEmpty()) " وفيه ${arCount(credit.size, "عميل واحد", "عميلين", "عملاء", "عميل")} ليه رصيد عندنا." else ""
            return Card(
                Card.Kind.SUMMARY,
                "الديون",
                "مفيش عميل عليه فلوس دلوقتي.$extra",
                detail = "دليل العملاء",
            )
        }
        // Only positive balances are summed; credit balances are mentioned separately and never
        // offset this total.
        val total = owing.sumOf { it.balance }
        val creditNote = if (credit.isNotEmpty())
            " وفيه ${arCount(credit.size, "عميل واحد", "عميلين", "عملاء", "عميل")} ليه رصيد عندنا - مش محسوب في الرقم ده."
        else ""
        val v = "أكبر دين عند ${owing.first().name} - ${money(owing.first().balance)} ج."
        // Example: with 8 owing, five names are shown and then a line for the remaining 3.
        val lines = owing.take(5).map { "${it.name}: ${money(it.balance)} ج" } +
            if (owing.size > 5) listOf("وغيرهم ${owing.size - 5}.") else emptyList()
        return Card(
            Card.Kind.SUMMARY,
            "الديون كلها",
            "عليهم ${money(total)} ج في ${arCount(owing.size, "عميل واحد", "عميلين", "عملاء", "عميل")}.$creditNote",
            verdict = v,
            series = lines,
            detail = "دليل العملاء",
        )
    }
    fun customerBalance(name: String): Card {
        if (!ds.hasCustomers)
            return Card(Card.Kind.SUMMARY, "حساب عميل", "دليل العملاء لسه مش متوصل بالمساعد على الجهاز ده.")
        // match by the (al)-stripped bare name, either name containing the other
        val q = stripAlName(normalizeAr(name))
        val hits = ds.customers().filter {
            val c = stripAlName(normalizeAr(it.name))
            // The empty check matters because every string contains the empty string, so an empty
            // query would match every customer.
            q.isNotEmpty() && (c.contains(q) || q.contains(c))
        }
        return when {
            hits.isEmpty() -> Card(Card.Kind.SUMMARY, "حساب عميل", "مفيش عميل بالاسم ده: «$name».")
            // With several matches no balance is shown; the card lists up to four names so the
            // user can pick one.
            hits.size > 1 -> Card(
                Card.Kind.SUMMARY, "حساب عميل",
                "فيه ${hits.size} عملاء بالاسم ده، تقصد أنهي واحد؟ " +
                    hits.take(4).joinToString(" - ") { it.name },
                detail = "دليل العملاء",
            )
            else -> {
                val c = hits[0]
                val phrase = when {
                    c.balance > 0 -> "عليه ${money(c.balance)} ج"
                    // Negated so a credit balance is shown as a positive amount.
                    c.balance < 0 -> "له ${money(-c.balance)} ج"
                    else -> "حسابه صفّر"
                }
                Card(
                    Card.Kind.SUMMARY,
                    "حساب ${c.name}",
                    "$phrase.${if (c.phone != null) " تليفونه ${c.phone}." else ""}",
                    "افتح بطاقته",
                    Card.Action.PrefillForm("customer.edit", mapOf("name" to c.name)),
                    highlight = "action",
                    detail = "دليل العملاء",
                )
            }
        }
    }

    // Drops the leading article from each word so names match loosely.
    private fun stripAlName(x: String): String =
        x.split(" ").joinToString(" ") { if (it.startsWith("al") && it.length > 2) it.drop(2) else it }
}
