package com.sydevia.assistant

class AssistantEngine(private val ds: AssistantDataSource) {
    fun branchWhatIf(p: Product, newPrice: Double, nowEpochSeconds: Long? = null): Card {
        val f = branchFacts(p, nowEpochSeconds)
        if (f.catalogs == 0 || f.cheapestPrice == null) return Card(Card.Kind.SUMMARY,
            "لو نزّلت لـ ${fmt(newPrice)}", "أسعار الفروع التانية لسه مش باينة، فمفيش حاجة أقارن بيها.",
            "افتح شاشة الفروع", Card.Action.OpenForm("cross_branch"),
            verdict = "أول ما المزامنة تشتغل هقدر أقولك الفرق.",
            freshness = "المزامنة واقفة؟ شغّلها من الإعدادات")
        // Cannot be null here because the early return above covers a missing cheapest price.
        val cheapest = f.cheapestPrice!!
        val diff = newPrice - cheapest
        val body = "تبقى ${money(newPrice)} ج، وهم ${money(cheapest)} ج"
        return when {
            // Here newPrice still sits above the cheapest branch, so the offered write saves the
            // cheapest price instead, paired with a save of the unchanged product. The verdict
            // quotes the full cut needed from the current price: sale 100, cheapest 80, newPrice
            // 90 gives diff 10, but the cut to match is 20.
            diff > 0 -> Card(Card.Kind.SUMMARY, "لو نزّلت لـ ${fmt(newPrice)}", body,
                "نزّل لـ ${fmt(cheapest)}",
                Card.Action.ConfirmWrite(Write.SaveProduct(p.copy(salePrice = cheapest)), Write.SaveProduct(p)),
                style = "action", before = money(p.salePrice) + " ج", after = money(cheapest) + " ج",
                badge = "كتالوجات الفروع",
                verdict = "لسه أغلى بـ ${money(diff)} ج. لو عايز تساويهم، ده ${money(p.salePrice - cheapest)} ج مش ${fmt(p.salePrice - newPrice)}.",
                freshness = f.stamp)
            // newPrice already undercuts every branch, so no write is offered, only a link to the
            // branch screen.
            diff < 0 -> Card(Card.Kind.SUMMARY, "لو نزّلت لـ ${fmt(newPrice)}", body,
                "شوف الفروع", Card.Action.OpenForm("cross_branch"),
                badge = "كتالوجات الفروع",
                verdict = "كده تبقى أرخص منهم بـ ${money(-diff)} ج. مش محتاج تنزل أكتر.",
                freshness = f.stamp)
            else -> Card(Card.Kind.SUMMARY, "لو نزّلت لـ ${fmt(newPrice)}", body,
                "نزّل السعر", Card.Action.ConfirmWrite(Write.SaveProduct(p.copy(salePrice = newPrice)),
                    Write.SaveProduct(p)),
                style = "action", before = money(p.salePrice) + " ج", after = money(newPrice) + " ج",
                badge = "كتالوجات الفروع",
                verdict = "كده تتساوى معاهم بالظبط.",
                freshness = f.stamp)
        }
    }

    // يشرح في جملة واحدة الفرق بين سعرنا وأرخص سعر في الفروع التانية.
    fun branchExplain(p: Product, nowEpochSeconds: Long? = null): String {
        val f = branchFacts(p, nowEpochSeconds)
        if (f.catalogs == 0) return "أسعار الفروع التانية لسه مش باينة - بتيجي لوحدها مع مزامنة الموبايل."
        val c = f.cheapestPrice
        // Branch catalogs exist, but this product has no price in any of them.
        return if (c != null)
            when {
                f.gap > 0 -> "عشان " + f.cheapestBranch + " بيبيعوه بـ " + money(c) + " ج وإحنا بـ " + money(p.salePrice) + " ج. الفرق " + money(f.gap) + " ج."
                f.gap < 0 -> "عشان إحنا بـ " + money(p.salePrice) + " ج و" + f.cheapestBranch + " بـ " + money(c) + " ج. إحنا أرخص بـ " + money(-f.gap) + " ج."
                else -> "السعرين زي بعض: " + money(p.salePrice) + " ج عندنا وعندهم."
            }
        else "«" + p.name + "» مش في كتالوج الفروع التانية، فمفيش رقم أقارن بيه."
    }

    fun productInfo(p: Product, assumed: Boolean = false): Card {
        val avail = if (p.qty > 0) "الموجود منه ${p.qty}." else "مش موجود على الرف دلوقتي - الرصيد صفر."
        val prefix = if (assumed) "فهمت إنك تقصد «${p.name}». لو غلط قول الاسم. " else ""
        // لو فيه جملة سعر بتتقال، ولو الصنف خلصان وليه سعر بتتضاف لها جملة التوفر.
        val priceLine = Say.price(p, includeCold = true)
        val say = prefix + (if (priceLine == null) "سعره " + money(p.salePrice) + " ج. " + avail + " القسم: ${p.category}."
            else if (p.qty > 0 || p.salePrice <= 0) priceLine
            else listOfNotNull(priceLine, Say.availability(p)).joinToString(" "))
        return Card(Card.Kind.SUMMARY, if (assumed) "اللي تقصده" else p.name, say,
            "افتح صفحته", Card.Action.PrefillForm("products", mapOf("code" to p.code)),
            badge = "الأصناف")
    }

    // الأقسام الأكثر مبيعًا بالكمية في الفترة، والقسم بييجي من الصنف نفسه (Product.category).
    fun topCategories(days: Int = 7, n: Int = 3): Card {
        val products = ds.products()
        val labeled = products.count { !it.category.isBlank() && it.category != "بدون قسم" }
        // لو أقل من 5% من الأصناف ليها قسم، مفيش حاجة تتقال عن الأقسام.
        if (products.isNotEmpty() && labeled * 20 < products.size) return Card(Card.Kind.SUMMARY,
            "الأقسام الأكثر مبيعًا", "مفيش أقسام متسجلة: ${labeled} صنف بس من ${products.size} ليهم قسم، فمقدرش أقول أنهي قسم أكتر. (ده مش معناه إن مفيش مبيعات)")
        val byCode = products.associateBy { it.code }
        val qtyByCat = HashMap<String, Int>()
        val moneyByCat = HashMap<String, Double>()
        val unpriced = HashMap<String, Int>()
        for (r in ds.salesHistory(days)) {
            // Sales rows whose code is not among the current products are dropped from every
            // total.
            val cat = byCode[r.code]?.category ?: continue
            qtyByCat[cat] = (qtyByCat[cat] ?: 0) + r.qty
            val c = charged(r)
            // A category with even one row that has no charged amount shows that row count instead
            // of a money total.
            if (c != null) moneyByCat[cat] = (moneyByCat[cat] ?: 0.0) + c else unpriced[cat] = (unpriced[cat] ?: 0) + 1
        }
        // The sort is stable, so tied categories keep HashMap iteration order, which is
        // unspecified.
        val top = qtyByCat.entries.sortedByDescending { it.value }
            .take(n)
        if (top.isEmpty()) return Card(Card.Kind.SUMMARY, "الأقسام الأكثر مبيعًا",
            "مفيش مبيعات في الفترة دي.")
        // The share is taken over the top n categories only. For example, 60, 30 and 10 pieces
        // give 60%, whatever the other categories sold.
        val topShare = if (top.first().value > 0)
            top.first().value * 100.0 / top.sumOf { it.value } else 0.0
        val say = top.mapIndexed { i, e ->
            "${i + 1}. ${e.key} - ${e.value} قطعة" +
                (if ((unpriced[e.key] ?: 0) != 0) " (الفلوس مش معروفة لـ ${unpriced[e.key]} سطر)"
                    else " بـ ${money(moneyByCat[e.key] ?: 0.0)} ج")
        }.joinToString("\n")
        return Card(Card.Kind.SUMMARY, "الأقسام الأكثر مبيعًا آخر $days يوم", say,
            evidence = top.map { "${it.key}: ${it.value} قطعة" },
            verdict = "${top.first().key} هي اللي شغالة، خلي رفّها مليان.",
            freshness = "${top.first().key} لوحدها ${Math.round(topShare)} في المية من اللي اتباع")
    }

}
