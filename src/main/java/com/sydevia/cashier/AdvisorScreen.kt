/*
 * Builds and draws the held-orders advisor screen. advisorResult reads held orders, purchase
 * stats, stock, names and facts from engine and passes them to Advisor.run. showAdvisor calls it
 * and lays out cards for the serve, wait, prepare and busy-day sections. Each missing item in an
 * order card opens pickExpected, which stores the chosen supply date as an epoch-day number and
 * then calls showAdvisor again, so the screen is redrawn with the new date.
 */
package com.sydevia.cashier

import android.graphics.BitmapFactory
import android.view.View

/**
 * تجهيز داتا المستشار من الـ engine: الطلبات المعلّقة مع أصنافها، تاريخ
 * الشراء، المخزون وأسماء الأصناف — الحساب كلّه في [Advisor].
 */
fun MainActivity.advisorResult(now: Long = System.currentTimeMillis()): AdvResult {
    engine.advisorResyncDaily()
    val heldAt = engine.heldAt()
    // An order with no recorded hold time falls back to now, so it counts as just held. Quantities
    // are rounded to Int, so 2.5 becomes 3 and 2.4 becomes 2.
    val orders = engine.held().map { (orderId, number, lines) ->
        AdvOrder(
            orderId, number,
            heldAt[orderId] ?: now,
            lines.map { AdvLine(it.code, it.name, Math.round(it.qty).toInt(), it.unitPrice) }
        )
    }
    // Stock and names come only from the products this call returns. A code missing from that list
    // has no entry in either map.
    val products = engine.products("", 5000)
    val sameName = engine.sameNameCounts()
    // Each stats pair becomes a count and a total. A code with no same-name count gets 1.
    val purch = engine.purchaseStats().mapValues { (k, v) ->
        AdvHistory(v.first.toInt(), v.second.toDouble(), sameName[k] ?: 1)
    }
    // If a code appears twice, associate keeps the last product's value.
    val stock = products.associate { it.code to Math.round(it.qty).toInt() }
    val names = products.associate { it.code to it.name }
    return Advisor.run(
        orders, purch, stock, names,
        engine.advisorFacts(AdvisorWeights.LOOKBACK_DAYS), now, advisorExpected()
    )
}

// ميعاد التوريد المتوقع للصنف.
fun MainActivity.advisorExpected(): Map<String, Long> =
    runCatching { engine.advisorExpected() }.getOrDefault(emptyMap())

/**
 * pickExpected's clear button passes null here.
 */
fun MainActivity.setAdvisorExpected(code: String, epochDay: Long?) {
    engine.setAdvisorExpected(code, epochDay)
}

// صف صور أصناف الطلب — الصنف اللي ملوش صورة بيتقفز.
private fun MainActivity.thumbRow(lines: List<AdvLine>): View? {
    // distinctBy keeps one line per code, so each product shows once. A failed or empty image read
    // skips that product.
    val imgs = lines.distinctBy { it.code }.mapNotNull { line ->
        val b = runCatching { engine.image(line.code) }.getOrNull() ?: return@mapNotNull null
        // تصغير عيّنة قبل فك الـ Bitmap — مقاس العرض 52dp ويكفي.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This bounds-only decode only fills outWidth and outHeight. No bitmap is built yet.
        BitmapFactory.decodeByteArray(b, 0, b.size, opts)
        var s = 1
        // The sample size doubles while both halved sides stay at or above 160. For example,
        // 1000×800 gives s=4, which decodes to about 250×200.
        while (opts.outWidth / (s * 2) >= 160 && opts.outHeight / (s * 2) >= 160) s *= 2
        val decode = BitmapFactory.Options().apply { inSampleSize = s }
        // Bytes that BitmapFactory cannot decode give null, and that product is dropped.
        val bmp = BitmapFactory.decodeByteArray(b, 0, b.size, decode)
            ?: return@mapNotNull null
        android.widget.ImageView(this).apply {
            setImageBitmap(bmp)
            scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            contentDescription = line.name
        }
    }
    // Returning null lets rowCard leave out the thumbnail row.
    if (imgs.isEmpty()) return null
    return android.widget.LinearLayout(this).apply {
        orientation = android.widget.LinearLayout.HORIZONTAL
        // RTL places the first thumbnail on the right, matching the Arabic text.
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        // Every product is decoded, but at most five thumbnails are added.
        imgs.take(5).forEach { iv ->
            addView(
                iv, android.widget.LinearLayout.LayoutParams(dp(52), dp(52)).apply {
                    marginEnd = dp(6)
                }
            )
        }
    }
}

// حوار ميعاد التوريد بالتقويم — بيحفظ التاريخ المختار كرقم يوم.
private fun MainActivity.pickExpected(
    item: AdvShort,
    current: Long?,
    done: () -> Unit
) {
    val c = java.util.Calendar.getInstance()
    // The stored epoch day is turned into millis at noon UTC. A zone offset within ±12 hours then
    // still lands on the same calendar day in the picker.
    if (current != null) c.timeInMillis = current * 86_400_000L + 43_200_000L
    val picker = android.app.DatePickerDialog(
        this,
        { _, y, m, d ->
            val cal = java.util.Calendar.getInstance().apply {
                set(y, m, d, 12, 0, 0)
            }
            // The date is set at local noon before dividing by a day in millis, so the integer
            // division yields that calendar day's epoch number.
            setAdvisorExpected(item.code, cal.timeInMillis / 86_400_000L)
            done()
        },
        c.get(java.util.Calendar.YEAR),
        c.get(java.util.Calendar.MONTH),
        c.get(java.util.Calendar.DAY_OF_MONTH)
    )
    picker.setTitle("ميعاد توريد ${item.name}")
    // The clear button is offered only when a date is already saved.
    if (current != null) {
        picker.setButton(
            android.content.DialogInterface.BUTTON_NEUTRAL,
            "امسح الميعاد"
        ) { _, _ ->
            setAdvisorExpected(item.code, null)
            done()
        }
    }
    picker.show()
}

/**
 * Draws the screen inside shell. The local add helper makes each view full width with an 8dp gap
 * below it.
 */
fun MainActivity.showAdvisor(l: Licence, back: () -> Unit): Unit = shell(
    "مستشار الطلبات",
    "مين يتخدم، مين يستنى، وإيه اللي تجهّزه",
    l, back
) { col ->
    fun add(v: View) = col.addView(
        v,
        android.widget.LinearLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(8) }
    )
    // Any exception while building the result leaves res null and shows the error card.
    // advisorExpected already returns an empty map if it fails.
    val res = runCatching { advisorResult() }.getOrNull()
    val expected = advisorExpected()
    if (res == null) {
        add(card(
            tv("مقدرتش أقرأ الطلبات", 14f, RED, true),
            tv("جرّب تفتح الشاشة تاني.", 12.5f, LABEL2)
        ))
        // Returning here stops every later section from being drawn.
        return@shell
    }

    // كارت طلب معلّق: الترتيب + الصور + السبب + زرار ميعاد توريد لكل صنف ناقص
    fun rowCard(r: AdvRow, color: Int): View {
        val parts = mutableListOf<View>()
        parts.add(tv(
            "${r.position}. ${r.order.customer.ifBlank { "عميل بدون اسم" }}" +
                "  ·  #${r.order.number}", 14f, color, true
        ))
        thumbRow(r.order.lines)?.let { parts.add(it) }
        parts.add(tv(r.reason, 12.5f, LABEL2))
        for (s in r.missing) {
            // expected is read once per draw. After a date changes, the done callback rebuilds the
            // whole screen so labels pick up the new value.
            val noDate = expected[s.code] == null
            parts.add(gbtn(
                if (noDate) "سجّل ميعاد توريد ${s.name}"
                else "غيّر ميعاد توريد ${s.name}", ACCENT
            ) { pickExpected(s, expected[s.code]) { showAdvisor(l, back) } })
        }
        return card(*parts.toTypedArray())
    }

    // With no held orders, the serve and wait sections are skipped, but the prepare and busy-day
    // sections still draw.
    if (res.rows.isEmpty()) {
        add(card(
            tv("مفيش طلبات معلّقة النهارده", 14f, LABEL, true),
            tv("أي فاتورة تعلّقها بتظهر هنا، ومعاها ترتيب مين يتخدم الأول.", 12.5f, LABEL2)
        ))
    } else {
        // ── اخدم دلوقتي ─────────────────────────────────────────────
        add(sectionHead("اخدم دلوقتي (${res.serve.size})"))
        if (res.serve.isEmpty()) add(card(tv(
            "مفيش طلب تقدر تخدمه دلوقتي، كلهم ناقصهم أصناف.",
            13f, LABEL2
        )))
        res.serve.forEach { add(rowCard(it, GREEN)) }

        // ── قوللهم يستنوا ───────────────────────────────────────────
        add(sectionHead("قوللهم يستنوا (${res.wait.size})"))
        if (res.wait.isEmpty()) add(card(tv(
            "كل الطلبات المعلّقة المخزون يكفيها. مفيش حد يستنى.",
            13f, GREEN, true
        )))
        res.wait.forEach { add(rowCard(it, RED)) }
    }

    // ── جهّز قبل ما يخلص ─────────────────────────────────────────
    add(sectionHead("جهّز قبل ما يخلص (${res.prepare.size})"))
    // When historyNote is set, it replaces the default empty text here and in the busy-day card.
    if (res.prepare.isEmpty()) add(card(tv(
        res.historyNote ?: "مفيش صنف محتاج تجهيز دلوقتي.",
        13f, LABEL2
    )))
    // At most twelve prepare items are shown.
    res.prepare.take(12).forEach {
        add(card(
            tv(it.name, 14f, LABEL, true),
            tv(it.why, 12.5f, LABEL2)
        ))
    }

    // ── الأيام الزحمة قدامك ─────────────────────────────────────
    add(sectionHead("الأيام الزحمة قدامك"))
    if (res.spikes.isEmpty()) add(card(tv(
        res.historyNote ?: "مفيش يوم زحمة في الأيام الجاية حسب مبيعاتك.",
        13f, LABEL2
    )))
    // Locale.US keeps dot decimals and Western digits whatever the device locale is.
    res.spikes.forEach { sp ->
        add(card(
            tv(
                "${sp.dayLabel}: متوسط ${"%.1f".format(
                    java.util.Locale.US, sp.avgSales
                )} فاتورة والعادي ${"%.1f".format(
                    java.util.Locale.US, sp.normalAvg
                )}",
                14f, ACCENT, true
            ),
            tv("أزحم ساعات في الأسبوع: ${sp.hours}", 12.5f, LABEL2),
            *sp.topItems.map {
                // Each top item becomes its own line, spread into the card's varargs.
                tv("• ${it.name}: ${it.why}", 12.5f, LABEL2)
            }.toTypedArray()
        ))
    }

    // This text is fixed and is not derived from the weights Advisor uses.
    add(card(
        tv("إزاي الترتيب بيتحسب", 13f, LABEL, true),
        tv(
            "انتظار الطلب 40 + مرات الشراء 20 + المدفوع 15 + قيمة الطلب 25 = من 100. " +
                "العميل الجديد بياخد 5 على مرات الشراء.",
            12f, LABEL2
        )
    ))
}
