package com.sydevia.assistant

class AssistantEngine(
    private val ds: AssistantDataSource,
    private val provider: AssistantModelProvider = FallbackProvider(null),
    val todayEpochDay: Long,
    private val stateStore: AssistantStateStore = InMemoryStateStore(),
) {
    // الكروت اللي اتنفّذت، محمّلة من الحافظة.
    private val executedCards = HashSet<String>(stateStore.loadExecuted())

    // أسعار العروض المحفوظة، محمّلة من الحافظة.
    private val offerPrices = stateStore.loadOfferPrices().toMutableMap()

    // مراجع الكتابة المحفوظة، محمّلة من الحافظة.
    private val writeRefs = stateStore.loadWriteRefs().toMutableMap()


    /**
     * اقتراحات لحظية مبنية على محتوى السلة دلوقتي (3 كروت بالكتير):
     * 1. يتباع معاه كتير 2. أصناف الزبون المعتادة 3. الأكثر مبيعًا من نفس القسم 4. رصيد قليل في السلة
     */
    fun liveSuggestions(cart: List<CartLine>, customerId: String? = null): List<Card> {
        // Returning here also protects cart.last() further down, which would throw on an empty
        // list.
        if (cart.isEmpty()) return emptyList()
        val cartCodes = cart.map { it.code }.toSet()
        val byCode = ds.products().associateBy { it.code }
        val out = mutableListOf<Card>()

        // 1) الصنف اللي بيتباع أكتر مع اللي في السلة في آخر 60 يوم
        val window = 60
        val sales = ds.salesHistory(window)
        val companions = HashMap<String, Int>()
        // Pairs are counted both ways. A record for a cart item scores its non-cart companions,
        // and a non-cart record sold alongside a cart item scores its own code.
        sales.forEach { rec ->
            if (rec.code in cartCodes) rec.withCodes.forEach { if (it !in cartCodes) companions[it] = (companions[it] ?: 0) + 1 }
            if (rec.withCodes.any { it in cartCodes } && rec.code !in cartCodes) {
                companions[rec.code] = (companions[rec.code] ?: 0) + 1
            }
        }
        // Only the single top companion is tried. If it is out of stock, no companion card is
        // added.
        companions.entries.sortedByDescending { it.value }.firstOrNull()?.let { (code, count) ->
            byCode[code]?.takeIf { it.qty > 0 }?.let { p ->
                out += Card(Card.Kind.SUGGESTION, "يتباع معاه كتير",
                    "اللي بياخدوا ده بياخدوا معاه «${p.name}» بـ ${money(p.salePrice)} ج - اتباعوا مع بعض $count مرة.",
                    "ضيفه", Card.Action.AddToCart(code, 1), advisory = false, why = "اتباعوا مع بعض $count مرة في آخر $window يوم",
                    routeReason = "action", kind2 = "مبيعات $window يوم")
            }
        }

        // 2) أكتر صنف الزبون اشتراه في آخر 180 يوم ومش في السلة
        if (customerId != null) {
            val cust = ds.customerHistory(customerId, 180)
            cust.groupingBy { it.code }.eachCount()
                .filterKeys { it !in cartCodes }.entries
                .mapNotNull { (code, cnt) -> byCode[code]?.takeIf { it.qty > 0 }?.let { it to cnt } }
                .maxByOrNull { (_, cnt) -> cnt }?.let { (p, cnt) ->
                    out += Card(Card.Kind.SUGGESTION, "الزبون بياخدها دايمًا", "«${p.name}» من أصناف الزبون ده المعتادة بـ ${money(p.salePrice)} ج.",
                        "ضيفها", Card.Action.AddToCart(p.code, 1), advisory = false,
                        why = "الزبون ده اخدها $cnt مرة في آخر 6 شهور",
                        routeReason = "action", kind2 = "مشتريات الزبون")
                }
        }

        // 3) الأكثر مبيعًا من نفس قسم آخر صنف في السلة
        cart.last().let { key ->
            val last = byCode[key.code]
            if (last != null) {
                // These counts cover every sale in the window, not only sales linked to the cart.
                val catCompanions = sales.groupingBy { it.code }.eachCount()
                // A product with zero sales can still win when nothing else in the category
                // qualifies.
                byCode.values.filter { it.category == last.category && it.code !in cartCodes && it.qty > 0 }
                    .maxByOrNull { catCompanions[it.code] ?: 0 }
                    ?.let {
                        out += Card(Card.Kind.SUGGESTION, "من نفس القسم",
                            "«${it.name}» أكثر صنف بيبيع في قسم ${last.category} بـ ${money(it.salePrice)} ج.",
                            "ضيفه", Card.Action.AddToCart(it.code, 1), routeReason = "action", kind2 = "مبيعات $window يوم")
                    }
            }
        }

        // 4) رصيد قليل في السلة (≤3)
        for (line in cart) {
            val p = byCode[line.code] ?: continue
            // Zero or negative stock is excluded, and the break limits this to one alert for the
            // first low line in cart order.
            if (p.qty in 1..3) {
                out += Card(Card.Kind.ALERT, "رصيد قليل", "«${p.name}» فاضل منه ${p.qty} بس - لو بيبيع كويس، اعمل طلبية.",
                    null, null, why = "فاضل ${p.qty} بس في الرصيد", kind2 = "رصيد الفرع")
                break
            }
        }
        // Up to four cards can be built. Keeping the first three means the low-stock alert is
        // dropped whenever the three suggestions all produce a card.
        return out.take(3)
    }

    /** أول اقتراح إضافة للسلة، معروض كاختيار للزبون. */
    fun customerPick(cart: List<CartLine>, customerId: String? = null): Card? {
        // Alerts are skipped because only add-to-cart cards qualify, taken in priority order.
        val pick = liveSuggestions(cart, customerId).firstOrNull { it.action is Card.Action.AddToCart } ?: return null
        val code = (pick.action as Card.Action.AddToCart).code
        val product = ds.products().firstOrNull { it.code == code } ?: return null
        return Card(Card.Kind.CUSTOMER_PICK, product.name,
            "اختيار مناسب لطلبك - ${money(product.salePrice)} ج", null, null, true)
    }

}
