package com.sydevia.assistant

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The store-questions layer that stands behind the rule parser. The model
 * interprets the language, this code does the arithmetic, and no figure in
 * the answer is ever invented.
 *
 * Every figure the shopkeeper sees comes from the shop's own numbers
 * through [AssistantEngine]. The model only fills in a plan -- question type,
 * period, product, customer placeholder and count -- and every choice is
 * checked before anything runs.
 *
 * The model never sees the shop's prices, quantities, balances or totals --
 * only the sentence, with customer names swapped for placeholders, and the
 * names from the shop's own catalogue that the sentence matches.
 */
class StoreQA(
    private val ds: AssistantDataSource,
    private val planner: QueryPlanner?,
    private val enabled: () -> Boolean = { true },
    private val todayEpochDay: () -> Long,
    private val timeoutMs: Long = 4_000
) {
    data class Result(
        val command: AssistantCommand,
        val source: Source,
        /** The validated plan's intent, when the model supplied one. */
        val intent: String? = null
    )

    /**
     * Where the returned command came from: the rule parser, a model-planned
     * card, or this layer's own scope-decline.
     */
    enum class Source { RULES, MODEL, DECLINED }

    /**
     * Rules first. The model only ever sees what the rules could not route,
     * and only the sentence and the matching product names.
     */
    fun ask(sentence: String, parser: CommandParser): Result {
        val command = parser.parse(sentence)
        val rulesSaidUnknown = command is AssistantCommand.Answer &&
            (command.unknown || command.text.startsWith(UNKNOWN_PREFIX))
        // The model is consulted only when the rules gave up, a planner exists and the switch is
        // on.
        if (!rulesSaidUnknown || planner == null || !enabled()) {
            return Result(command, Source.RULES)
        }

        // If customers cannot be read, the sentence goes out unstripped rather than the question
        // failing.
        val customers = runCatching { if (ds.hasCustomers) ds.customers() else emptyList() }.getOrDefault(emptyList())
        val (sent, placeholders) = strip(sentence, customers)
        val candidates = candidates(sent)
        val user = "CANDIDATES: " +
            (if (candidates.isEmpty()) "none" else candidates.joinToString(" | ") { it.name }) +
            "\nSENTENCE: $sent"
        val planText = callWithTimeout { planner.plan(SYSTEM, user) }
        val plan = validate(planText, candidates, placeholders, sent)
        if (plan == null) return Result(command, Source.RULES)
        // Questions the shop's data cannot answer get a fixed decline.
        if (plan.intent == "OTHER") {
            return Result(
                AssistantCommand.Answer(
                    "السؤال ده برا اللي أقدر أحسبه من بيانات الفرع ده (ربح، سبب، توقع، فرع تاني، أو مش واضح). مش هخمّن."
                ),
                Source.DECLINED, "OTHER"
            )
        }
        // If the plan cannot be turned into a card, the rules' answer stands.
        val card = runCatching { execute(plan) }.getOrNull() ?: return Result(command, Source.RULES)
        return Result(AssistantCommand.ShowCard(card), Source.MODEL, plan.intent)
    }

    /**
     * Runs the planner on a daemon single-thread executor with a hard
     * timeout; a timeout or error gives null. The underlying call may finish
     * later on the daemon thread -- its answer is simply never read.
     */
    private fun callWithTimeout(call: () -> String?): String? {
        // A fresh executor per call. The daemon flag keeps a hung planner call from holding the
        // process open.
        val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "store-qa").apply { isDaemon = true }
        }
        return try {
            val future = executor.submit<String?> { call() }
            try {
                future.get(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (_: Throwable) {
                future.cancel(true)
                null
            }
        } finally {
            // shutdownNow lets the single thread end once its task returns.
            executor.shutdownNow()
        }
    }

    /**
     * Each customer name (full, or first name) found in the sentence is
     * swapped for a generic placeholder; only customers the sentence mentions
     * are included at all.
     */
    internal fun strip(sentence: String, custs: List<CustomerInfo>): Pair<String, Map<String, String>> {
        // Insertion order follows the customer list. validate uses this map to resolve CUSTOMER=
        // back to a real name.
        val placeholders = LinkedHashMap<String, String>() // placeholder -> real name
        var out = sentence
        var index = 1
        for (customer in custs) {
            // The full name is tried before the first name. The break gives each customer at most
            // one placeholder, and index only advances on a hit. replace swaps every occurrence.
            // Names under 2 chars are skipped, so a first name from an empty name never matches.
            for (name in listOf(customer.name, customer.name.split(" ")[0])) {
                if (name.length >= 2 && out.contains(name)) {
                    val placeholder = "عميل$index"
                    out = out.replace(name, placeholder)
                    placeholders[placeholder] = customer.name
                    index++
                    break
                }
            }
        }
        return out to placeholders
    }

    // STOP is checked before the "ال" prefix is cut, so prefixed stop words like "الشهر" must be
    // listed whole. The prefix is cut only from words longer than 3 chars, and tokens under 2
    // chars are dropped.
    private fun tokens(text: String): List<String> =
        normalizeAr(text).split(" ")
            .filter { it !in STOP }
            .map { if (it.startsWith("ال") && it.length > 3) it.substring(2) else it }
            .filter { it.length >= 2 }

    internal fun candidates(sentence: String): List<Product> {
        val words = tokens(sentence)
        val wholeNormalized = normalizeAr(sentence)
        return ds.products().map { product ->
            var hits = words.count { word ->
                tokens(product.name).any { tok -> word == tok || (word.length >= 4 && tok.startsWith(word)) }
            }
            // The +3 bonus for the whole name appearing in the sentence applies only to products
            // that already matched a word.
            if (hits > 0 && wholeNormalized.contains(normalizeAr(product.name))) hits += 3
            product to hits
        }.filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<Product, Int>> { it.second }.thenBy { it.first.name.length })
            .map { it.first }
            .distinctBy { it.name }
            .take(6)
    }

    // customer holds the real name, not the placeholder.
    private data class Plan(
        val intent: String,
        val days: Int,
        val product: String?,
        val customer: String?,
        val n: Int
    )

    // (?m) anchors ^ and $ to each line, and the lazy group with \s*$ trims trailing spaces. Only
    // the first line for a key is read. Keys are built into the pattern unescaped, so they must
    // stay plain words.
    private fun extractField(text: String, key: String): String? =
        Regex("""(?m)^\s*$key\s*=\s*(.*?)\s*$""").find(text)?.groupValues?.get(1)

    private val INTENTS = setOf(
        "SALES_TOTAL", "TOP_PRODUCTS", "DEAD_STOCK", "LOW_STOCK", "PRODUCT_INFO",
        "PRODUCT_SALES", "DEBTORS", "CUSTOMER_BALANCE", "BEST_DAY", "TOP_CATEGORY",
        "EXPENSES", "OTHER"
    )

    /** PRODUCT= must name a catalogue item AND overlap the question's own words -- a model that invents either is dropped. */
    private fun validate(
        planText: String?,
        candidates: List<Product>,
        placeholders: Map<String, String>,
        sentence: String
    ): Plan? {
        if (planText == null) return null
        val intent = extractField(planText, "INTENT") ?: return null
        if (intent !in INTENTS) return null
        /**
         * A missing or non-numeric DAYS means 7, and any value is clamped to 1..90. N below works
         * the same with default 5 and range 1..10.
         */
        val days = (extractField(planText, "DAYS")?.toIntOrNull() ?: 7).coerceIn(1, 90)
        val n = (extractField(planText, "N")?.toIntOrNull() ?: 5).coerceIn(1, 10)

        val productField = extractField(planText, "PRODUCT")?.takeIf { it != "NONE" }
        /**
         * The `return null` leaves validate itself, so a PRODUCT that is not one of the shown
         * candidates drops the whole plan, not just the product.
         */
        val product = productField?.let { name -> candidates.firstOrNull { it.name == name } ?: return null }
        // The model names only products it was SHOWN; and most words of the
        // name must trace back to the user's own sentence -- otherwise the
        // card answers a question the shopkeeper never asked.
        if (product != null) {
            val wordsOfQuestion = tokens(sentence)
            val overlap = tokens(product.name).count { word ->
                wordsOfQuestion.any { it == word || (it.length >= 4 && word.startsWith(it)) }
            }
            // Integer form of "at least 60% of the name's tokens appear in the question", with no
            // floating point. For a 3-token name, 2 matches pass (20 ≥ 18) and 1 fails (10 < 18).
            if (overlap * 10 < tokens(product.name).size * 6) return null
        }
        // CUSTOMER= is either NONE, the placeholder of a customer found in the
        // sentence, or something the model invented -- which is dropped.
        val customerField = extractField(planText, "CUSTOMER")?.takeIf { it != "NONE" }
        val customer = if (customerField != null) {
            // A placeholder the sentence never produced drops the whole plan. A valid one is
            // turned back into the real customer name here.
            placeholders[customerField] ?: return null
        } else null

        return Plan(intent, days, product?.name, customer, n)
    }

    private fun label(days: Int): String = when (days) {
        1 -> "النهارده"
        7 -> "الأسبوع ده"
        30 -> "الشهر ده"
        else -> "آخر $days يوم"
    }

    /** Figures come from the engine over real rows; the only words the model contributed are the ones `validate()` checked. */
    private fun execute(plan: Plan): Card? {
        // A new engine per call picks up the current todayEpochDay.
        val engine = AssistantEngine(ds, FallbackProvider(null), todayEpochDay())
        val all = ds.products()
        return when (plan.intent) {
            "SALES_TOTAL" -> withSource(MODEL_NOTE, engine.salesTotal(plan.days, label(plan.days)))

            "TOP_PRODUCTS" -> withSource(MODEL_NOTE, engine.topSellers(plan.days, plan.n))

            "TOP_CATEGORY" -> withSource(MODEL_NOTE, engine.topCategories(plan.days, plan.n))

            "EXPENSES" -> withSource(MODEL_NOTE, engine.expensesTotal(plan.days, label(plan.days)))

            "PRODUCT_INFO" -> {
                val name = plan.product
                if (name == null) null else {
                    val matches = all.filter { it.name == name }
                    // An exact name shared by several products gets a list of up to 5 barcodes
                    // instead of guessing.
                    if (matches.size == 1) {
                        Card(
                            Card.Kind.SUMMARY, matches[0].name,
                            "سعره ${money(matches[0].salePrice)} ج، الرصيد ${matches[0].qty} قطعة.",
                            source = MODEL_NOTE
                        )
                    } else Card(
                        Card.Kind.SUMMARY, name,
                        "فيه ${matches.size} أصناف بنفس الاسم، قولي أنهي باركود: ${
                            matches.take(5).joinToString(" / ") { "${it.code} (${money(it.salePrice)} ج، رصيد ${it.qty})" }
                        }",
                        source = MODEL_NOTE
                    )
                }
            }

            "PRODUCT_SALES" -> {
                val name = plan.product
                if (name == null) null else {
                    val matches = all.filter { it.name == name }
                    if (matches.size != 1) Card(
                        Card.Kind.SUMMARY, name, "فيه ${matches.size} أصناف بنفس الاسم، قولي أنهي باركود.",
                        source = MODEL_NOTE
                    ) else {
                        val product = matches[0]
                        val rows = ds.salesHistory(plan.days).filter { it.code == product.code }
                        // When some rows have no price the quantity is still
                        // true but the money is not: say what is missing
                        // instead of showing a total.
                        val value = valued(rows)
                        // With no rows there is no money text at all, and the quantity reads 0.
                        val priced = if (rows.isEmpty()) "" else if (value.complete) " بإجمالي ${money(value.known)} ج."
                            else " الفلوس مش معروفة: السعر ناقص في ${value.unknownRows} من ${value.rows} سطر."
                        Card(
                            Card.Kind.SUMMARY, product.name,
                            "اتباع ${rows.sumOf { it.qty }} قطعة في آخر ${plan.days} يوم، الرصيد ${product.qty}.$priced" +
                                " (من ${rows.size} سطر بيع)",
                            source = MODEL_NOTE
                        )
                    }
                }
            }

            "DEAD_STOCK" -> {
                val sold = ds.salesHistory(plan.days).map { it.code }.toSet()
                // Only stocked items unsold in the period, with the largest stock value (qty ×
                // salePrice) first.
                val stale = all.filter { it.code !in sold && it.qty > 0 }
                    .sortedByDescending { it.qty * it.salePrice }
                    .take(plan.n)
                Card(
                    Card.Kind.SUMMARY, "أصناف واقفة",
                    if (stale.isEmpty()) "مفيش صنف واقف في آخر ${plan.days} يوم."
                    else stale.joinToString("\n") { "${it.name} - رصيد ${it.qty}" },
                    source = MODEL_NOTE
                )
            }

            "LOW_STOCK" -> {
                // Zero and negative quantities are kept out of this list and only counted.
                val low = all.filter { it.qty in 1..5 }.sortedBy { it.qty }.take(plan.n)
                val out = all.count { it.qty == 0 }
                val negative = all.count { it.qty < 0 }
                // Negative qty is bad data, not low stock: it is only counted,
                // never listed as something to reorder.
                val negativeLine = if (negative > 0) " و$negative صنف رصيده بالسالب (بيانات محتاجة جرد، مش هعدّهم)." else "."
                Card(
                    Card.Kind.SUMMARY, "قربت تخلص",
                    (if (low.isEmpty()) "مفيش صنف رصيده من 1 لـ 5."
                    else low.joinToString("\n") { "${it.name} - فاضل ${it.qty}" }) +
                        "\nفيه $out صنف رصيده صفر" + negativeLine,
                    source = MODEL_NOTE
                )
            }

            "CUSTOMER_BALANCE" -> {
                val name = plan.customer
                if (name == null) null else withSource(MODEL_NOTE, engine.customerBalance(name))
            }

            "DEBTORS" -> if (!ds.hasCustomers) Card(
                Card.Kind.SUMMARY, "العملاء",
                "دليل العملاء لسه مش متوصل بالمساعد على الجهاز ده.",
                source = MODEL_NOTE
            ) else {
                // Only positive balances count as owing.
                val owing = ds.customers().filter { it.balance > 0 }.sortedByDescending { it.balance }
                Card(
                    Card.Kind.SUMMARY, "عليهم فلوس",
                    if (owing.isEmpty()) "مفيش عميل عليه فلوس."
                    else owing.take(plan.n).joinToString("\n") { "${it.name} - ${money(it.balance)} ج" },
                    source = MODEL_NOTE
                )
            }

            "BEST_DAY" -> {
                // Fixed 60-day window, independent of the plan's DAYS.
                val history = ds.salesHistory(60)
                if (history.isEmpty()) Card(
                    Card.Kind.SUMMARY, "أحسن يوم",
                    "مفيش مبيعات كفاية.",
                    source = MODEL_NOTE
                ) else {
                    // Epoch day 0 (1970-01-01) was a Thursday.
                    val byDay = history.groupBy {
                        // floorMod keeps days before epoch 0 in 0..6, where `%` would go negative.
                        // Epoch day 3 gives index 3, the fourth entry of WEEKDAYS.
                        WEEKDAYS[Math.floorMod(it.atEpochDay.toLong(), 7L).toInt()]
                    }.mapValues { (_, rows) -> rows.sumOf { it.qty } }
                    // history is non-empty here, so maxBy cannot throw. On a tie, the weekday
                    // whose first row comes earliest in history wins.
                    val top = byDay.maxBy { it.value }
                    Card(
                        Card.Kind.SUMMARY, "أحسن يوم",
                        "أعلى يوم في الأسبوع بالقطع: ${top.key} (${top.value} قطعة في آخر 60 يوم، من ${history.size} سطر).",
                        source = MODEL_NOTE
                    )
                }
            }

            else -> null
        }
    }

    // Replaces any note the engine set, so every model-planned card carries MODEL_NOTE.
    private fun withSource(note: String, card: Card) = card.copy(source = note)

    companion object {
        // Each reply line must be KEY=value, the form extractField parses.
        val SYSTEM = """
            You convert a shopkeeper's Egyptian Arabic sentence into ONE query plan. You never answer the question and never output any number that is a price, stock or total.
            Reply with exactly these 5 lines and nothing else:
            INTENT=<one of SALES_TOTAL,TOP_PRODUCTS,DEAD_STOCK,LOW_STOCK,PRODUCT_INFO,PRODUCT_SALES,DEBTORS,CUSTOMER_BALANCE,BEST_DAY,TOP_CATEGORY,EXPENSES,OTHER>
            DAYS=<period in days: today=1, this week=7, this month=30, "since a month"=30; default 7>
            PRODUCT=<copy exactly one name from the CANDIDATES list, or NONE>
            CUSTOMER=<the placeholder like عميل1 if the sentence has one, else NONE>
            N=<how many items they want, default 5>
            Meaning: SALES_TOTAL = how much/how many sold in a period. TOP_PRODUCTS = best sellers. DEAD_STOCK = items not moving/unsold for a period. LOW_STOCK = items about to run out or to reorder. PRODUCT_INFO = price or stock of one product. PRODUCT_SALES = how one product is selling. DEBTORS = who owes the shop money (credit customers). CUSTOMER_BALANCE = what one named customer owes. BEST_DAY = which day of the week sells most. TOP_CATEGORY = which category/section sells most. EXPENSES = what the shop spent in a period. OTHER = anything else: profit, why/cause, forecasts, best customer by purchases, other branches, anything you are unsure of.
        """.trimIndent()

        // Index 0 must stay Thursday to match epoch day 0 in the weekday calculation.
        private val WEEKDAYS = listOf("الخميس", "الجمعة", "السبت", "الأحد", "الاثنين", "الثلاثاء", "الأربعاء")

        // Entries are compared with words after normalizeAr, so an entry only matches in the form
        // normalizeAr produces.
        private val STOP = setOf(
            "في", "ايه", "كام", "من", "ده", "دي", "عايز", "اعرف", "عندي", "قد", "ولا", "مين",
            "ليه", "كان", "عند", "هو", "اللي", "مني", "بعت", "بكام", "فاضل", "منه", "وبكام",
            "محتاج", "واقف", "كويس", "بيتباع", "اشترى", "اكتر", "احسن", "الشهر", "الاسبوع",
            "النهارده", "عليه", "فيه", "عندك", "كسبت"
        )

        private const val MODEL_NOTE = "فهمت الجملة بموديل مجاني، والأرقام من بيانات الفرع ده بس"

        const val UNKNOWN_PREFIX = "مش فاهم الأمر ده"
    }
}
