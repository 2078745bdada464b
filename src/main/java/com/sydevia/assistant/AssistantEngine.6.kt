package com.sydevia.assistant

import kotlin.math.abs

class AssistantEngine(private val ds: AssistantDataSource) {

    /**
     * Gathers what the other branches know about [p]: the cheapest branch and its price and
     * stock, the price gap and its percentage, a freshness stamp, and one summary row per branch.
     */
    private fun branchFacts(p: Product, nowEpochSeconds: Long?): BranchFacts {
        // With no catalogues at all, every figure is zero or null. The caller checks the catalogue
        // count before anything else.
        val catalogs = ds.branchCatalogs()
        if (catalogs.isEmpty()) {
            return BranchFacts(0, null, null, 0, 0.0, 0.0, "", false, emptyList())
        }

        // Find this product in each branch catalogue by code.
        fun Product.inBranch(c: BranchCatalog) = c.products.firstOrNull { it.code == code }

        // Branches that lack the product stay in the list as null, so they still get a row and
        // count toward the overflow.
        val theirPrices = catalogs.map { it to p.inBranch(it) }
        val withPrice = theirPrices.filter { it.second != null }
        // Only branches that list the product compete. On a tie, the first branch in catalogue
        // order wins.
        val cheapest = withPrice.minByOrNull { it.second!!.salePrice }

        // One line for each of the first three branches; the rest collapse into a single
        // trailing count.
        val rows = theirPrices.take(3).map { (c, prod) ->
            if (prod != null) "${c.branchName}: ${money(prod.salePrice)} \u062c - \u0639\u0646\u062f\u0647\u0645 ${prod.qty}"
            else "${c.branchName}: \u0645\u0641\u064a\u0634 \u0639\u0646\u062f\u0647\u0645 \u0628\u064a\u0627\u0646\u0627\u062a"
        } + if (theirPrices.size > 3)
            // For example, 5 branches give three rows plus a count of 2.
            listOf("\u0648\u063a\u064a\u0631\u0647\u0645 ${theirPrices.size - 3} \u0641\u0631\u0639")
        else emptyList()
        // Stamps that do not parse are skipped. If none parse, the stamp says the update time is
        // unknown and nothing is marked stale.
        val oldestEpoch = catalogs.mapNotNull { isoToEpochSeconds(it.asOfUtc) }.minOrNull()
        val stamp = when {
            oldestEpoch == null -> "\u0645\u0634 \u0639\u0627\u0631\u0641 \u0622\u062e\u0631 \u062a\u062d\u062f\u064a\u062b \u0644\u0623\u0633\u0639\u0627\u0631\u0647\u0645"
            // With no clock, the raw strings are compared. This orders ISO-8601 UTC stamps by time
            // only when they share one format.
            nowEpochSeconds == null ->
                "\u0623\u0633\u0639\u0627\u0631\u0647\u0645 \u0622\u062e\u0631 \u062a\u062d\u062f\u064a\u062b ${dateAr(catalogs.minByOrNull { it.asOfUtc }?.asOfUtc ?: "")}"
            else -> "\u0623\u0633\u0639\u0627\u0631\u0647\u0645 ${ageAr(oldestEpoch, nowEpochSeconds)}"
        }
        // Prices older than 30 days count as stale.
        val stale = oldestEpoch != null && nowEpochSeconds != null &&
            nowEpochSeconds - oldestEpoch > 2_592_000L

        // A positive gap means we charge more than the cheapest branch. For example, ours 120 and
        // theirs 100 gives gap 20.
        val gap = if (cheapest != null) p.salePrice - cheapest.second!!.salePrice else 0.0
        // The percentage is taken against our own price, and always as a magnitude. A zero or
        // negative price yields 0 instead of dividing by it. For example, gap 20 on 120 gives
        // about 16.67.
        val pct = if (p.salePrice > 0) abs(gap) / p.salePrice * 100 else 0.0

        return BranchFacts(
            catalogs = catalogs.size,
            cheapestBranch = cheapest?.first?.branchName,
            cheapestPrice = cheapest?.second?.salePrice,
            theirQty = cheapest?.second?.qty ?: 0,
            gap = gap,
            pct = pct,
            stamp = stamp,
            stale = stale,
            rows = rows,
        )
    }

    /**
     * Compares this product's price across the other branches: we sell cheaper, they sell
     * cheaper, or the gap is too small to act on.
     */
    fun branchCompare(p: Product, assumed: Boolean = false, nowEpochSeconds: Long? = null): Card {
        val f = branchFacts(p, nowEpochSeconds)
        // This prefix is set when the product was inferred rather than named. It leads every body
        // except the no-catalogue card.
        val lead = if (assumed) {
            "\u0641\u0647\u0645\u062A \u0625\u0646\u0643 \u062A\u0642\u0635\u062F \u00AB${p.name}\u00BB. \u0644\u0648 \u063A\u0644\u0637 \u0642\u0648\u0644 \u0627\u0644\u0627\u0633\u0645. "
        } else ""
        val crossAction = Card.Action.OpenForm("cross_branch")

        // This must come before the cheapest-price check, because with no catalogues that price is
        // null too.
        if (f.catalogs == 0) {
            return Card(
                Card.Kind.SUMMARY,
                "\u0627\u0644\u0641\u0631\u0648\u0639 \u0627\u0644\u062A\u0627\u0646\u064A\u0629 \u0644\u0633\u0647 \u0645\u0634 \u0628\u0627\u064A\u0646\u0629",
                "\u0623\u0633\u0639\u0627\u0631 \u0627\u0644\u0641\u0631\u0648\u0639 \u0627\u0644\u062A\u0627\u0646\u064A\u0629 \u0628\u062A\u064A\u062C\u064A \u0644\u0648\u062D\u062F\u0647\u0627 \u0645\u0639 \u0645\u0632\u0627\u0645\u0646\u0629 \u0627\u0644\u0645\u0648\u0628\u0627\u064A\u0644. \u0623\u0648\u0644 \u0645\u0627 \u062A\u0634\u062A\u063A\u0644 \u0647\u062A\u0644\u0627\u0642\u064A\u0647\u0627 \u0647\u0646\u0627.",
                "\u0627\u0641\u062A\u062D \u0634\u0627\u0634\u0629 \u0627\u0644\u0641\u0631\u0648\u0639",
                crossAction,
                etaCard = "\u0643\u062A\u0627\u0644\u0648\u062C\u0627\u062A \u0627\u0644\u0641\u0631\u0648\u0639",
                etaTeaser = "\u0645\u0634 \u0647\u0641\u062A\u064A \u0641\u064A \u0633\u0639\u0631 \u0645\u0634 \u0634\u0627\u064A\u0641\u0647. \u0639\u0646\u062F\u0643 \u0634\u0627\u0634\u0629 \u0627\u0644\u0641\u0631\u0648\u0639 \u062A\u0634\u0648\u0641 \u0628\u064A\u0647\u0627 \u062F\u0644\u0648\u0642\u062A\u064A.",
                etaWhy = "\u0627\u0644\u0645\u0632\u0627\u0645\u0646\u0629 \u0648\u0627\u0642\u0641\u0629\u061F \u0634\u063A\u0651\u0644\u0647\u0627 \u0645\u0646 \u0627\u0644\u0625\u0639\u062F\u0627\u062F\u0627\u062A",
            )
        }
        // Catalogues exist, but none of them lists this code.
        if (f.cheapestPrice == null) {
            return Card(
                Card.Kind.SUMMARY,
                "\u0645\u0641\u064A\u0634 \u0628\u064A\u0627\u0646\u0627\u062A \u0645\u0646 \u0627\u0644\u0641\u0631\u0648\u0639 \u0627\u0644\u062A\u0627\u0646\u064A\u0629",
                "$lead\u00AB${p.name}\u00BB \u0645\u0634 \u0641\u064A \u0643\u062A\u0627\u0644\u0648\u062C \u0627\u0644\u0641\u0631\u0648\u0639 \u0627\u0644\u062A\u0627\u0646\u064A\u0629",
                "\u062D\u062F\u0651\u062B \u0627\u0644\u0643\u062A\u0627\u0644\u0648\u062C",
                crossAction,
                etaCard = "\u0643\u062A\u0627\u0644\u0648\u062C\u0627\u062A \u0627\u0644\u0641\u0631\u0648\u0639",
                etaTeaser = "\u0645\u0634 \u0647\u0641\u062A\u064A \u0641\u064A \u0633\u0639\u0631 \u0645\u0634 \u0634\u0627\u064A\u0641\u0647.",
                etaWhy = f.stamp,
            )
        }

        // The branch name is present whenever a cheapest price is, so the fallback only satisfies
        // the type.
        val where = f.cheapestBranch.orEmpty()
        val theirLine = "\u0639\u0646\u062F\u0647\u0645 ${money(f.cheapestPrice)} \u062C\u060C \u0639\u0646\u062F\u0643 ${money(p.salePrice)} \u062C"
        val sub = "${f.stamp} - \u0631\u0635\u064A\u062F\u0647\u0645 ${f.theirQty}\u060C \u0631\u0635\u064A\u062F\u0643 ${p.qty}"
        // The stale note is added to the later cards' teasers only, not to the small-gap card.
        val staleNote = if (f.stale)
            " \u0623\u0633\u0639\u0627\u0631\u0647\u0645 \u0642\u062F\u064A\u0645\u0629\u060C \u0645\u062A\u0627\u062E\u062F\u0634 \u0642\u0631\u0627\u0631 \u0639\u0644\u064A\u0647\u0627 \u0642\u0628\u0644 \u0645\u0627 \u062A\u062D\u062F\u0651\u062B\u0647\u0627."
        else ""
        // Rounded to the nearest whole number, so 16.67 shows as 17.
        val pct = "${Math.round(f.pct).toInt()} \u0641\u064A \u0627\u0644\u0645\u064A\u0629"

        // A gap too small to act on.
        if (f.gap < 3.0 && f.pct < 4.0) {
            // Any gap under 3 that is also under 4 percent ends here, including a small negative
            // gap where we are slightly cheaper. For example, ours 100 and theirs 98 gives gap 2
            // and 2 percent, so it ends here. Ours 50 and theirs 48 gives gap 2 but 4 percent, so
            // it goes on.
            val keep = if (f.gap > 0) "\u0645\u062A\u063A\u064A\u0631\u0634 \u062D\u0627\u062C\u0629 \u0639\u0634\u0627\u0646 ${money(f.gap)} \u062C. \u0645\u0634 \u0645\u0633\u062A\u0627\u0647\u0644\u0629." else "\u0645\u062A\u063A\u064A\u0631\u0634 \u062D\u0627\u062C\u0629\u060C \u0625\u062D\u0646\u0627 \u0641\u064A \u0646\u0641\u0633 \u0627\u0644\u0633\u0643\u0629."
            return Card(
                Card.Kind.SUMMARY,
                "\u0627\u0644\u0641\u0631\u0642 \u0628\u0633\u064A\u0637",
                "$lead$theirLine",
                "\u0634\u0648\u0641 \u0627\u0644\u0641\u0631\u0648\u0639",
                crossAction,
                etaCard = "\u0643\u062A\u0627\u0644\u0648\u062C\u0627\u062A \u0627\u0644\u0641\u0631\u0648\u0639",
                etaTeaser = keep,
                etaWhy = sub,
                etaRows = f.rows,
            )
        }

        // They sell meaningfully cheaper and we are out or thin: a stockout problem, not a price one.
        if (f.gap > 0 && p.qty <= 3 && f.theirQty >= 10) {
            // Reaching here means gap > 0 and either gap >= 3 or pct >= 4.
            return Card(
                Card.Kind.ALERT,
                "$where \u0623\u0631\u062E\u0635 \u0645\u0646\u0643 \u0628\u0640 ${money(f.gap)} \u062C",
                "$lead$theirLine",
                "\u0631\u0627\u062C\u0639 \u0627\u0644\u0637\u0644\u0628\u064A\u0629",
                Card.Action.PrefillForm("stock", emptyMap()),
                etaButton = "action",
                etaRows = f.rows,
                etaCard = "\u0643\u062A\u0627\u0644\u0648\u062C\u0627\u062A \u0627\u0644\u0641\u0631\u0648\u0639",
                etaTeaser = "\u0631\u0635\u064A\u062F\u0643 ${p.qty} \u0628\u0633\u060c \u0648\u0645\u062A\u062E\u0635\u0645\u0634 \u0639\u0644\u0649 \u062D\u0627\u062C\u0629 \u0647\u062A\u062E\u0644\u0635. \u0631\u0627\u062C\u0639 \u0627\u0644\u0637\u0644\u0628\u064A\u0629 \u0627\u0644\u0623\u0648\u0644.$staleNote",
                etaWhy = sub,
            )
        }

        // They sell meaningfully cheaper but we have the stock: a pull worth acting on.
        if (f.gap > 0) {
            // A gap of 10 percent or more adds an extra line to the suggestion.
            val why = if (f.pct >= 10.0) " \u062F\u0647 \u0627\u062E\u062A\u0644\u0627\u0641 \u062D\u0642\u064A\u0642\u064A." else ""
            val approveNote = "\u0631\u0623\u064A\u064A: \u0646\u0632\u0651\u0644 \u0644\u0640 ${fmt(f.cheapestPrice)}. \u0627\u0644\u0641\u0631\u0642 $pct\u060C " +
                "\u0648\u0633\u0639\u0631\u064A\u0646 \u0644\u0635\u0646\u0641 \u0648\u0627\u062D\u062F \u0641\u064A \u0641\u0631\u0639\u064A\u0646 \u0628\u062A\u0648\u0639\u0643 \u0628\u064A\u0644\u062E\u0628\u0637 \u0627\u0644\u0632\u0628\u0648\u0646." +
                why + staleNote
            // Undoing saves the product as it was passed in, so the old price comes back. Only the
            // sale price differs in the proposed write.
            return Card(
                Card.Kind.SUMMARY,
                "$where \u0623\u0631\u062E\u0635 \u0645\u0646\u0643 \u0628\u0640 ${money(f.gap)} \u062C",
                "$lead$theirLine",
                "\u0646\u0632\u0651\u0644 \u0627\u0644\u0633\u0639\u0631 \u0644\u0640 ${fmt(f.cheapestPrice)}",
                Card.Action.ConfirmWrite(
                    Write.SaveProduct(p.copy(salePrice = f.cheapestPrice)),
                    reverse = Write.SaveProduct(p),
                ),
                etaButton = "action",
                etaCurrent = "${money(p.salePrice)} \u062C",
                etaProposed = "${money(f.cheapestPrice)} \u062C",
                etaRows = f.rows,
                etaCard = "\u0643\u062A\u0627\u0644\u0648\u062C\u0627\u062A \u0627\u0644\u0641\u0631\u0648\u0639",
                etaTeaser = approveNote,
                etaWhy = sub,
            )
        }

        // We are cheaper: an observation, nothing to do.
        if (f.gap < 0) {
            // Reaching here with a negative gap means pct >= 4, since any gap below 3 with pct
            // below 4 already returned.
            return Card(
                Card.Kind.SUMMARY,
                "\u0625\u062D\u0646\u0627 \u0623\u0631\u062E\u0635 \u0628\u0640 ${money(-f.gap)} \u062C",
                "$lead$theirLine",
                "\u0634\u0648\u0641 \u0627\u0644\u0641\u0631\u0648\u0639",
                crossAction,
                etaCard = "\u0643\u062A\u0627\u0644\u0648\u062C\u0627\u062A \u0627\u0644\u0641\u0631\u0648\u0639",
                etaTeaser = "\u0631\u0623\u064A\u064A: \u0633\u064A\u0628 \u0633\u0639\u0631\u0643. \u0627\u0644\u0641\u0631\u0642 $pct \u0644\u0635\u0627\u0644\u062D\u0643.$staleNote",
                etaWhy = sub,
                etaRows = f.rows,
            )
        }

        // Same price: never recommend action.
        return Card(
            Card.Kind.SUMMARY,
            "\u0646\u0641\u0633 \u0627\u0644\u0633\u0639\u0631",
            "$lead$theirLine",
            "\u0634\u0648\u0641 \u0627\u0644\u0641\u0631\u0648\u0639",
            crossAction,
            etaCard = "\u0643\u062A\u0627\u0644\u0648\u062C\u0627\u062A \u0627\u0644\u0641\u0631\u0648\u0639",
            etaTeaser = "\u0645\u062A\u0633\u0627\u0648\u064A\u064A\u0646\u060C \u0645\u0641\u064A\u0634 \u062D\u0627\u062C\u0629 \u062A\u0639\u0645\u0644\u0647\u0627.$staleNote",
            etaWhy = sub,
            etaRows = f.rows,
        )
    }
}
