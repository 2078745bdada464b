/*
 * Builds spoken reply sentences by choosing a section and key in the installed SentenceBank and
 * filling its placeholders from product, quantity and money values. install parses and checks the
 * JSON and only then publishes it in the volatile bank field. Each reply method reads that field
 * first, and uninstall clears it. Most methods pick a fixed key from the data, such as the stock
 * sign, a price below cost or unknown sale lines, before falling back to the Variant key.
 */
package com.sydevia.assistant

/**
 * جُمل الردّ المنطوقة من بنك القوالب المثبَّت عبر [install].
 * كل دالة تُرجع null إن لم يُثبَّت بنك بعد.
 */
object Say {

    /**
     * Every amount placed in a template passes through this one helper, so changing number
     * formatting here changes all replies.
     */
    private fun money(d: Double): String = fmt(d)

    /**
     * key is the exact text used as the template key, so A and B must exist in every section that
     * is looked up with v.key.
     */
    enum class Variant(val key: String) { A("A"), B("B") }

    /**
     * Volatile makes a bank published by install on one thread visible to readers on other
     * threads. The private setter leaves install and uninstall as the only writers.
     */
    @Volatile
    var bank: SentenceBank? = null
        private set

    /** يُلقي [IllegalArgumentException] إن أبلغ البنك عن مشاكل في القوالب. */
    fun install(json: String) {
        val b = SentenceBank.parse(json)
        val problems = b.problems()
        require(problems.isEmpty()) { "sentence bank: " + problems.joinToString("; ") }
        // Assigned only after the check passes, so a bank with problems is never published and a
        // failed install keeps the previous bank.
        bank = b
    }

    fun uninstall() { bank = null }

    fun notUnderstood()             = bank?.line("not_understood", "A")
    fun notKnown()                  = bank?.line("not_understood", "B")
    fun customerNotFound()          = bank?.line("not_understood", "customer_not_found")
    fun customersNotConnected()     = bank?.line("not_understood", "customers_not_connected")
    /**
     * k carries the count and the names are joined with the Arabic comma and a space, so three
     * names give k "3".
     */
    fun customerSeveral(names: List<String>) = bank?.line(
        "not_understood", "customer_several",
        mapOf(
            "k" to names.size.toString(),
            "names" to names.joinToString("\u060c "),
        )
    )

    fun price(p: Product, withStock: Boolean, v: Variant = Variant.A): String? {

        val b = bank ?: return null

        // A zero or negative sale price comes first: withStock true with qty 10 still gives
        // price_missing.
        if (p.salePrice <= 0.0) return b.line("price_question", "price_missing", mapOf("name" to p.name))

        // Stock is mentioned only when asked for and positive; qty 0 falls through to the plain
        // variant line.
        if (withStock && p.qty > 0) return b.line("price_question", "with_stock",
            mapOf("name" to p.name, "price" to money(p.salePrice), "stock" to p.qty.toString()))

        return b.line("price_question", v.key,
            mapOf("name" to p.name, "price" to money(p.salePrice)))
    }

    fun availability(p: Product, v: Variant = Variant.A): String? {
        val b = bank ?: return null
        val ctx = mapOf("name" to p.name, "stock" to p.qty.toString())
        // The order matters. Negative stock, zero, and 1 to 5 each get a fixed key and ignore v.
        // For example, qty 3 picks low_stock_A, and only qty 6 or more uses v.key.
        return when {
            p.qty < 0          -> b.line("availability", "negative_stock", ctx)
            p.qty == 0         -> b.line("availability", "zero_A", ctx)
            p.qty <= 5         -> b.line("availability", "low_stock_A", ctx)
            else               -> b.line("availability", v.key, ctx)
        }
    }

    fun notInCatalogue(name: String, v: Variant = Variant.A): String? {
        val key = if (v == Variant.B) "not_in_catalogue_B" else "not_in_catalogue_A"
        return bank?.line("availability", key, mapOf("name" to name))
    }

    /** رأس بعدد المطابقات ثم سطر لكل واحدة من أول خمس. */
    fun severalMatches(cands: List<Product>): String? {
        val b = bank ?: return null
        val head = b.line("price_question", "several_matches_header",
            mapOf("k" to cands.size.toString())) ?: return null
        // take(5) limits the rows while the header counts all candidates, so 8 matches give k "8"
        // and five rows. The return inside the inline map leaves severalMatches itself, so one
        // missing row template makes the whole reply null.
        val rows = cands.take(5).map { c ->
            b.line("price_question", "several_matches_row",
                mapOf(
                    "barcode"   to c.code,
                    "price" to money(c.salePrice),
                    "stock"     to c.qty.toString()))
                ?: return null
        }
        return head + "\n" + rows.joinToString("\n")
    }

    fun deadStock(p: Product, days: Int, v: Variant = Variant.A): String? =
        bank?.line("dead_stock", v.key, mapOf(
            "name" 	to p.name,
            "days" 	to days.toString(),
            "stock" 	to p.qty.toString(),
        ))

    fun neverSold(p: Product, days: Int): String? =
        bank?.line("dead_stock", "never_sold", mapOf(
            "name" to p.name,
            "days" to days.toString(),
        ))

    fun offerLine(pct: Int, newPrice: Double, price: Double): String? =
        bank?.line("dead_stock", "offer_line", mapOf(
            "p"        to pct.toString(),
            "newPrice" to money(newPrice),
            "price"    to money(price),
        ))

    /** تحذير إن كان السعر المكتوب أقل من الكلفة؛ null إن لم يكن أقل. */
    fun belowCostTyped(p: Product, typedPrice: Double, v: Variant = Variant.A): String? {
        val b    = bank ?: return null
        val cost = p.cost
        // A missing or non-positive cost turns the warning into the cost-unknown line, which can
        // be non-null whatever price was typed.
        if (cost == null || cost <= 0.0) return costUnknown(p, v)
        if (typedPrice >= cost) return null

        // Both branches compute the same loss, for example cost 10 and typed 8 give loss 2; only
        // the template key differs.
        return if (v == Variant.B) {
            b.line("below_cost", "B", mapOf(
                "cost" to money(cost), "loss" to money(cost - typedPrice)))
        } else {
            b.line("below_cost", "A", mapOf(
                "cost" to money(cost), "loss" to money(cost - typedPrice)))
        }
    }

    fun offerClamped(min: Double): String? =
        bank?.line("below_cost", "offer_clamped", mapOf("min" to money(min)))

    fun costUnknown(p: Product, v: Variant = Variant.A): String? {
        val key = if (v == Variant.B) "B" else "A"
        return bank?.line("cost_unknown", key, mapOf("name" to p.name))
    }

    fun profitAsked(): String? =
        bank?.line("cost_unknown", "profit_asked")

    /** null إن كان المخزون يكفي الكمية المطلوبة. */
    fun outOfStock(p: Product, qty: Int, v: Variant = Variant.A): String? {
        val ctx = mapOf("name"  to p.name,
            "n" to qty.toString(),
            "stock" to p.qty.toString())
        // Stock is checked before the requested quantity: stock 4 with qty 5 gives qty_over_stock,
        // and qty 4 gives null.
        return when {
            p.qty  < 0  -> bank?.line("out_of_stock", "negative_stock", ctx)
            p.qty == 0  -> bank?.line("out_of_stock", if (v == Variant.B) "B" else "A", ctx)
            qty > p.qty -> bank?.line("out_of_stock", "qty_over_stock", ctx)
            else        -> null
        }
    }

    fun saleDone(
        total: Double?,
        change: Double? = null,
        unknownLines: Int = 0,
        v: Variant = Variant.A,
    ): String? {
        val b = bank ?: return null
        // Unknown-price lines take precedence over total and change: unknownLines 2 returns
        // some_prices_unknown even when a total is given.
        if (unknownLines > 0)
            return b.line("sale_done", "some_prices_unknown", mapOf("k" to unknownLines.toString()))
        total ?: return null
        val head   = b.line("sale_done", v.key, mapOf("total" to money(total))) ?: return null
        // A change of 5.0 appends change_due after a space. A change of 0 or null, or a null
        // change_due line, leaves only the head.
        val changeLine =
            if (change != null && change > 0.0)
                b.line("sale_done", "change_due", mapOf("change" to money(change)))
            else null
        return if (changeLine != null) "$head $changeLine" else head
    }

    fun saleFailed(): String? = bank?.line("sale_done", "save_failed")

    fun discountWarning(p: Product, price2: Double): String? {
        val cost = p.cost
        // The cost-unknown line always uses the default variant here.
        if (cost == null || cost <= 0.0) return costUnknown(p)
        // A second price equal to the cost gives no warning.
        if (price2 >= cost) return null
        return bank?.line("discount_refused", "A", mapOf("price2" to money(price2)))
    }

    fun sayToCustomer(newPrice: Double, v: Variant = Variant.A): String? {
        val key = if (v == Variant.B) "say_to_customer_B" else "say_to_customer_A"
        return bank?.line("discount_refused", key, mapOf("newPrice" to money(newPrice)))
    }

    fun offerOther(other: Product): String? =
        bank?.line("discount_refused", "offer_other",
            mapOf("other" to other.name, "price" to money(other.salePrice)))

    fun suggest(name: String, other: Product, v: Variant = Variant.A): String? {
        val key = v.key
        return bank?.line("suggest", key, mapOf("name" to name, "other" to other.name, "price" to money(other.salePrice)))
    }

    fun suggestTwo(a: Product, b: Product): String? =
        bank?.line("suggest", "several", mapOf("other1" to a.name, "other2" to b.name))

    fun suggestNoData(): String? =
        bank?.line("suggest", "no_data")
}
