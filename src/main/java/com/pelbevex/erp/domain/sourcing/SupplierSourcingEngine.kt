/*
 * Compares several suppliers' offers against a buyer's list of needs and turns the comparison into
 * scores, recommendations and a plain-text report. compare() drives the flow. It keeps offers
 * whose supplier is known and whose priceFrom is positive, and picks each supplier's best-matching
 * offer per need through similarity() and level(). It prices that offer with unitPriceFor(),
 * converts it with the rates map, marks the cheapest cell at the best match tier, then scores and
 * ranks suppliers and builds recommendation blocks. The object holds no mutable state, and
 * report() only reads the SourcingResult that compare() returns.
 */
package com.pelbevex.erp.domain.sourcing

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Multi-supplier sourcing comparison engine: matches what a buyer needs against
 * several suppliers' quotes/catalogs, flags unit mismatches and converts prices
 * to SAR, scores each supplier objectively (price / quality / delivery /
 * service / terms / coverage, re-weighted by the buyer's priority), recommends
 * a split-by-best-item allocation, and produces the decision report.
 *
 * Pure Kotlin — no Android dependencies.
 */
object SupplierSourcingEngine {

    // ---------------------------------------------------------------- currency

    // SAR units per 1 unit of currency. Callers can override via the `rates`
    // parameter; a missing rate surfaces as a warning, never a crash.
    val defaultRates: Map<String, Double> = mapOf(
        "SAR" to 1.0, "USD" to 3.75, "EUR" to 4.05, "CNY" to 0.52,
        "AED" to 1.021, "GBP" to 4.75, "TRY" to 0.11, "INR" to 0.045,
        "EGP" to 0.077, "JPY" to 0.025, "KWD" to 12.2, "QAR" to 1.03,
    )

    // --------------------------------------------------------------- text/ML

    // Arabic ↔ transliteration / unit synonyms collapsed to a single token so
    // «كيلو» and «كجم» (and «جرام»/«غم») match. Applied after normalize().
    private val synonyms: Map<String, String> = mapOf(
        "كيلو" to "كجم", "كغ" to "كجم",
        "كيلوجرام" to "كجم", "كيلوغرام" to "كجم", "kg" to "كجم", "kgs" to "كجم",
        "جرام" to "جم", "غرام" to "جم", "غم" to "جم", "g" to "جم",
        "gm" to "جم", "gr" to "جم",
        "لتر" to "لتر", "ل" to "لتر", "l" to "لتر", "ltr" to "لتر",
        "liter" to "لتر", "litre" to "لتر",
        "مل" to "مل", "ml" to "مل", "ملي" to "مل", "مليلتر" to "مل",
    )

    // Words that carry no product identity — dropped so they don't inflate or
    // deflate the overlap score.
    private val stop: Set<String> = setOf(
        "من", "في", "على", "مع", "و", "او", "عن", "الى", "ذو", "ذات", "نوع",
        "صنف", "عدد", "حبه", "قطعه", "pcs", "pc", "piece", "with", "for",
        "and", "the", "of",
    )

    /** Arabic normalization for matching. */
    fun normalize(text: String): String {
        // Each input character yields at most one output character, so the builder never grows
        // past the input length.
        val sb = StringBuilder(text.length)
        // Lowercasing first folds Latin case before the letter mapping. Digit ranges are shifted
        // to ASCII, e.g. '٣' - '٠' = 3, so it becomes '0' + 3 = '3'.
        for (ch0 in text.lowercase()) {
            val ch = when (ch0) {
                'أ', 'إ', 'آ', 'ٱ' -> 'ا'
                'ة' -> 'ه'
                'ى', 'ئ' -> 'ي'
                'ؤ' -> 'و'
                in '٠'..'٩' -> ('0' + (ch0 - '٠'))
                in '۰'..'۹' -> ('0' + (ch0 - '۰'))
                else -> ch0
            }
            // Drop Arabic tashkeel/tatweel.
            if (ch in '\u064B'..'\u065F' || ch == 'ٰ' || ch == 'ـ') continue
            // Any character that is not a letter or digit becomes a space, so punctuation splits
            // words, e.g. "حليب-كامل" gives "حليب كامل".
            sb.append(if (ch.isLetterOrDigit()) ch else ' ')
        }
        // Trimming and collapsing whitespace leaves single spaces, so tokens() can split on ' '
        // without getting empty pieces, except for empty input, which yields "" and is filtered
        // there.
        return sb.toString().trim().replace(Regex("\\s+"), " ")
    }

    /** Tokens used for the match score: normalized, synonym-collapsed,
     *  light Arabic stemming (strip a leading «ال»), numbers kept, stopwords out. */
    fun tokens(text: String): List<String> {
        // All text passes through normalize() first, so hamza forms, taa marbuta and Arabic digits
        // already agree before any synonym or stopword lookup.
        val norm = normalize(text)
        // Split number↔letter boundaries («12مم» → «12 مم») so a quantity glued
        // to a word still matches the standalone unit form in the other name.
        val spaced = norm.replace(Regex("(?<=\\d)(?=\\p{L})|(?<=\\p{L})(?=\\d)"), " ")
        // The order of steps matters. «ال» is stripped before the synonym lookup, so "الكيلو"
        // (length 6) becomes "كيلو" and then "كجم". Synonyms apply before the length and stopword
        // filter, so "g" survives as "جم". One-character tokens survive only if they are digits,
        // so "2" is kept. distinct() stops a repeated word from counting twice in coverage.
        return spaced.split(' ')
            .map { if (it.length > 4 && it.startsWith("ال")) it.substring(2) else it }
            .map { synonyms[it] ?: it }
            .filter { t -> t.isNotEmpty() && (t.length >= 2 || t.all { c -> c.isDigit() }) && t !in stop }
            .distinct()
    }

    /** Light-stemming equality: tokens match if equal, or one is a prefix of the
     *  other with both ≥4 chars (so «حليب»≈«حليبي»).
     *  Short tokens (<4) compare exactly to avoid false joins. */
    private fun same(a: String, b: String): Boolean {
        // Exact equality is checked first and is the only route for short tokens.
        if (a == b) return true
        // Prefix matching needs both tokens to have at least 4 characters, so "مل" never joins
        // "ملح".
        if (a.length < 4 || b.length < 4) return false
        // The check runs in both directions, so argument order does not matter and the relation is
        // symmetric.
        return a.startsWith(b) || b.startsWith(a)
    }

    // Similarity thresholds for each match level.
    private const val SIM_EXACT = 0.90
    /**
     * level() turns a similarity into a match level by testing these thresholds from highest to
     * lowest.
     */
    private const val SIM_EQUIVALENT = 0.65
    private const val SIM_SIMILAR = 0.42

    /** Objective 0..1 similarity between a need and a supplier's offer. A need
     *  and offer that share the same product code (matched) are a full match. */
    fun similarity(need: SourcingNeed, offer: SourcingOffer): Double {
        // Codes are trimmed and compared ignoring case. A blank code on either side never triggers
        // this shortcut.
        if (need.code.isNotBlank() && offer.productCode.isNotBlank()
            && need.code.trim().equals(offer.productCode.trim(), ignoreCase = true)
        ) return 1.0
        // Identical normalized names are a full match, but only when the need's name is non-blank,
        // so two empty names do not count as equal.
        val nName = normalize(need.name); val oName = normalize(offer.productName)
        if (nName == oName && need.name.isNotBlank()) return 1.0

        // A need's tokens come from its name only, while an offer's tokens also include the brand,
        // so coverage measures how much of the need the offer explains.
        val a = tokens(need.name)
        // Also look at the brand so a "Nivea body lotion" matches a
        // "Nivea moisturizer" by brand even if the product names differ.
        val b = tokens(offer.productName + " " + offer.brand)
        // Returning 0.0 here makes level() return null, so compare() discards the offer for this
        // need.
        if (a.isEmpty() || b.isEmpty()) return 0.0

        // Token coverage: share of the need's distinctive tokens found in the offer.
        val coverage = a.count { t -> b.any { same(t, it) } }.toDouble() / a.size
        // Precision side so an offer that talks about something else entirely but
        // shares one generic word is penalized — kept mild, since a valid
        // "alternative / similar" product deliberately carries different extras.
        val precision = b.count { t -> a.any { same(it, t) } }.toDouble() / b.size

        // Worked example: the need has 3 tokens and 2 are found in the offer, so coverage is
        // 0.667. The offer has 5 tokens and 2 match, so precision is 0.4. That gives 0.467 + 0.12
        // = 0.587, which level() rates Similar (at least 0.42, below 0.65).
        var sim = coverage * 0.70 + precision * 0.30
        // Specs/numbers must agree: if both sides have digit-tokens and none of
        // them are shared, it's a different spec.
        val needNums = a.filter { t -> t.all { it.isDigit() } }.toSet()
        val offerNums = b.filter { t -> t.all { it.isDigit() } }.toSet()
        // The penalty applies only when both sides carry numbers and none are shared. For example,
        // a score of 0.95 becomes 0.665 and drops from Exact to Equivalent.
        if (needNums.isNotEmpty() && offerNums.isNotEmpty() && needNums.intersect(offerNums).isEmpty()) {
            sim *= 0.7
        }
        // Coverage and precision each lie in 0..1, so the weighted sum does too. The coercion
        // keeps that range explicit.
        return sim.coerceIn(0.0, 1.0)
    }

    /**
     * Returns null below SIM_SIMILAR; compare() treats null as "no match" and drops the offer for
     * that need.
     */
    fun level(similarity: Double): MatchLevel? = when {
        similarity >= SIM_EXACT -> MatchLevel.Exact
        similarity >= SIM_EQUIVALENT -> MatchLevel.Equivalent
        similarity >= SIM_SIMILAR -> MatchLevel.Similar
        else -> null
    }

    // ------------------------------------------------------------------ price

    /** Per-unit price for the needed quantity on this offer's (own) currency. */
    fun unitPriceFor(offer: SourcingOffer, quantity: Double): Double {
        // saleMode is compared as exact, case-sensitive strings, and any other value goes through
        // the wholesale path.
        val retailCapable = offer.saleMode == "retail" || offer.saleMode == "both"
        // Default = the upper end of an open price range. Retail-only offers use
        // the retail price; when the request is smaller than the minimum order
        // and the offer sells retail, the retail price applies.
        var price = if (offer.priceTo > offer.priceFrom) offer.priceTo else offer.priceFrom
        // Branch precedence: retail-only offers ignore tiers and minOrder. Next, a request below
        // minOrder uses the retail price if the offer sells retail. Otherwise the largest tier
        // reached wins, e.g. tiers (10 → 9.0) and (50 → 8.0) give 9.0 for a quantity of 30. A
        // quantity of 5 reaches no tier and keeps the range price.
        if (offer.saleMode == "retail") {
            price = offer.retailPrice.takeIf { it > 0 } ?: offer.priceFrom
        } else if (quantity < offer.minOrder && retailCapable && offer.retailPrice > 0) {
            price = offer.retailPrice
        } else {
            // Largest tier whose threshold the requested quantity reaches.
            offer.tiers.filter { it.first <= quantity }.maxByOrNull { it.first }
                ?.takeIf { it.second > 0 }?.let { price = it.second }
        }
        // An active deal can only lower it.
        if (offer.dealActive && offer.dealPrice > 0 && offer.dealPrice < price) {
            // The deal is applied last, so it can undercut any of the branches above, but never
            // raise the price.
            price = offer.dealPrice
        }
        // The price is in the offer's own currency; compare() does the conversion to SAR.
        return price
    }

    /**
     * Spaces are removed after normalization, so normalized spellings collapse onto one key. For
     * example, "علبة" becomes "علبه" and maps to "box", just like "كرتون". Units not listed here
     * are returned as normalized, so two different unknown spellings compare as unequal.
     */
    private fun unitKey(unit: String): String {
        val u = normalize(unit).replace(" ", "")
        return when (u) {
            "", "pcs", "pc", "piece", "حبه", "عدد", "قطعه", "unit", "وحده" -> "piece"
            "كجم", "كيلو", "كيلوجرام", "kg", "كغ" -> "kg"
            "طن", "ton", "t" -> "t"
            "لتر", "liter", "litre", "l" -> "l"
            "متر", "meter", "m", "م" -> "m"
            "كرتون", "صندوق", "carton", "box", "ctn" -> "box"
            "علبه" -> "box"
            "كيس", "شكاره", "اكياس", "bag", "sack" -> "bag"
            "حبات" -> "piece"
            else -> u
        }
    }

    /**
     * Exact and Equivalent share tier 0 and Similar is tier 1. The lower tier wins in the
     * best-pick and price-score comparisons.
     */
    private fun tier(level: MatchLevel): Int = if (level == MatchLevel.Similar) 1 else 0
    /**
     * Rounds half up to two decimals, e.g. 3.14159 → 314.159 → 314 → 3.14.
     */
    private fun round2(v: Double) = Math.round(v * 100.0) / 100.0

    // ----------------------------------------------------------------- compare

    fun compare(
        needs: List<SourcingNeed>,
        suppliers: List<SourcingSupplier>,
        offers: List<SourcingOffer>,
        priority: SourcingPriority = SourcingPriority.Balanced,
        rates: Map<String, Double> = defaultRates,
        maxColumns: Int = 6,
        today: LocalDate = LocalDate.now(),
    ): SourcingResult {
        // If two suppliers share a key, associateBy keeps the last one.
        val byKey = suppliers.associateBy { it.key }
        // Offers from unknown suppliers, and offers with a non-positive priceFrom, are excluded
        // from every cell, score and recommendation.
        val eligibleOffers = offers.filter { byKey.containsKey(it.supplierKey) && it.priceFrom > 0 }
        // Grouping by supplier key gives one candidate list per supplier. Each list collapses to
        // at most one cell per need.
        val offersBySupplier = eligibleOffers.groupBy { it.supplierKey }

        // 1) One cell per supplier and need: that supplier's best-matching offer.
        val cellsByNeed = needs.associate { need ->
            need.id to offersBySupplier.mapNotNull { (supplierKey, supplierOffers) ->
                supplierOffers.mapNotNull { offer ->
                    val sim = similarity(need, offer)
                    // The label targets the innermost mapNotNull, so only this offer is skipped,
                    // not the whole supplier.
                    val lvl = level(sim) ?: return@mapNotNull null
                    // The currency is uppercased before lookup, so "usd" finds "USD".
                    // Caller-supplied maps therefore need uppercase keys.
                    val ratePer = rates[offer.currency.uppercase()]
                    val warnings = mutableListOf<String>()
                    // A negative need quantity is treated as zero for buying and for the stock
                    // check.
                    val needQty = need.quantity.coerceAtLeast(0.0)
                    // Below the offer's minimum order, an offer that can't sell
                    // retail is bought at that minimum (over-buy). The buyer is told.
                    val retailCapable = (offer.saleMode == "retail" || offer.saleMode == "both") && offer.retailPrice > 0
                    // Example: minOrder is 100, the need is 40 and the offer cannot sell retail,
                    // so buyQty becomes 100. The total is priced on 100 and the warning below is
                    // added.
                    val buyQty = if (needQty < offer.minOrder && !retailCapable) offer.minOrder else needQty
                    if (buyQty > needQty) warnings += "أقل كمية للطلب ${fmt(offer.minOrder)}"
                    // A negative stock value skips this check entirely. The check compares against
                    // the needed quantity, not the over-bought one.
                    if (offer.stock >= 0 && offer.stock < needQty) warnings += "المتوفر ${fmt(offer.stock)} فقط"
                    // Pricing at buyQty means tiers reached only through the over-buy still apply.
                    val rawUnitCost = unitPriceFor(offer, buyQty)
                    // A unit mismatch only adds a warning. Prices are not converted between units,
                    // so the amounts may not be comparable.
                    if (need.unit.isNotBlank() && offer.unit.isNotBlank() && unitKey(need.unit) != unitKey(offer.unit)) {
                        warnings += "الوحدة: ${offer.unit}"
                    }
                    // When no rate exists, the warning is added and the price is used unconverted,
                    // through the 1.0 fallback below.
                    if (ratePer == null) warnings += "عملة ${offer.currency} بلا سعر صرف"
                    else if (offer.currency.uppercase() != "SAR") warnings += "${offer.currency} × ${fmt(ratePer)}"
                    // Only the first ten characters are parsed, as an ISO date. Shorter strings
                    // are ignored, and parse failures are swallowed by runCatching.
                    if (offer.priceDate.length >= 10) {
                        runCatching {
                            val age = ChronoUnit.DAYS.between(
                                LocalDate.parse(offer.priceDate.take(10)), today,
                            )
                            // A price date in the future gives a negative age and never warns.
                            if (age > 180) warnings += "آخر سعر قبل $age يومًا"
                        }
                    }
                    // Example: 10.0 USD at 3.75 gives 37.5 SAR, and buying 100 gives a total of
                    // 3750.0. The unit price is rounded before it is multiplied.
                    val unitPriceSar = round2(rawUnitCost * (ratePer ?: 1.0))
                    // `quantity` and `total` are for the quantity actually bought.
                    SourcingCell(
                        supplierKey = supplierKey, offer = offer, level = lvl,
                        similarity = sim, unitPrice = unitPriceSar,
                        quantity = buyQty, total = round2(unitPriceSar * buyQty),
                        warnings = warnings, best = false,
                    )
                }
                    // The closest match level first, then the cheapest unit
                    // price, then the higher similarity.
                    .minWithOrNull(
                        compareBy<SourcingCell> { it.level.ordinal }
                            .thenBy { it.unitPrice }
                            .thenByDescending { it.similarity },
                    )
            }.associateBy { it.supplierKey }
        }

        // 2) Per-need recommendation = cheapest cell at the most exact tier the
        //    need attracts (Exact/Equivalent beat Similar regardless of price).
        val rows = needs.map { need ->
            val cells = cellsByNeed.getValue(need.id)
            // This is null when no supplier matched the need; the filter then keeps nothing and
            // pick stays null.
            val bestTier = cells.values.minOfOrNull { tier(it.level) }
            // The pick is by total, not unit price, so over-buy cost counts. Tier beats price: an
            // Exact cell at 500 wins over a Similar cell at 300.
            val pick = cells.values.filter { tier(it.level) == bestTier }.minByOrNull { it.total }
            SourcingRow(
                need = need,
                cells = cells.mapValues { (_, c) -> if (c === pick) c.copy(best = true) else c },
                best = pick?.copy(best = true),
            )
        }

        // 3) Objective per-supplier scores.
        val supplierScores = offersBySupplier.keys.map { supplierKey ->
            val supplier = byKey.getValue(supplierKey)
            // Pairs each row with this supplier's cell. A supplier whose offers matched no need
            // gets no score and is filtered out below.
            val supplyCells = rows.mapNotNull { row -> row.cells[supplierKey]?.let { row to it } }
            if (supplyCells.isEmpty()) return@map null

            // PRICE — this supplier's unit price relative to the cheapest cell at
            // the same match tier for each need, averaged over the needs it covers.
            val priceScore = supplyCells.map { (row, cell) ->
                val sameTier = row.cells.values.filter { tier(it.level) == tier(cell.level) }
                // sameTier always includes the cell itself, so it is never empty. Example: the
                // best price is 8 and this cell is 10, which scores 80.
                val best = sameTier.minOf { it.unitPrice }
                // The guard avoids dividing by a zero or negative converted price.
                if (cell.unitPrice <= 0) 100.0 else (best / cell.unitPrice) * 100.0
            }.average()

            // QUALITY.
            val hasQuality = supplier.quality > 0 || supplier.rating > 0 || supplier.returnRatePct != null
            // Precedence is quality, then rating, then return rate. A 5% return rate scores 100 -
            // 15 = 85. With no data the score defaults to 60 and rated stays false.
            val qualityScore = when {
                supplier.quality > 0 -> (supplier.quality / 5.0) * 100.0
                supplier.rating > 0 -> (supplier.rating / 5.0) * 100.0
                supplier.returnRatePct != null -> (100.0 - supplier.returnRatePct * 3.0).coerceIn(0.0, 100.0)
                else -> 60.0
            }

            // DELIVERY — derived from fulfillment signals only: the lead time
            // quoted on the covered offers, the supplier's delivery rating and
            // their recorded on-time %.
            val leadDays = supplyCells.map { it.second.offer.leadDays }.filter { it >= 0 }
            // Negative lead days are excluded before averaging, and the average is rounded to
            // whole days.
            val avgLead = leadDays.takeIf { it.isNotEmpty() }?.average()?.roundToInt()
            // The first two days are free and each extra day costs 2.5 points: 10 days scores 80,
            // and 42 or more days scores 0.
            val leadScore = avgLead?.let { (100.0 - max(0, it - 2) * 2.5).coerceIn(0.0, 100.0) }
            val deliverySignals = listOfNotNull(
                leadScore, supplier.delivery.takeIf { it > 0 }?.let { it / 5.0 * 100.0 }, supplier.onTimePct,
            )
            // Whichever signals exist are averaged with equal weight; onTimePct enters as-is. The
            // default of 60 applies only when all three are missing.
            val deliveryScore = if (deliverySignals.isEmpty()) 60.0 else deliverySignals.average()

            // SERVICE (communication + reliability).
            var serviceScore = (if (supplier.communication > 0) supplier.communication / 5.0 * 100.0 else 60.0) +
                (if (supplier.verified) 10.0 else 0.0)
            // Each completed order adds a point, up to 10. Example: communication 4 gives 80, plus
            // 10 for verified and 10 for orders, which reaches the cap of 100 applied in overall.
            serviceScore += minOf(10, supplier.completedOrders)

            // TERMS.
            var termsScore = 40.0
            // The terms score starts at 40, and every bonus together adds exactly 60, so the cap
            // of 100 is only reached when all conditions hold.
            if (supplier.buyerProtection) termsScore += 20.0
            // Staged or deferred payment is detected by substring match on the payment option
            // texts, or by positive creditDays.
            if (supplier.creditDays > 0 || supplier.paymentOptions.any { it.contains("دفعات") || it.contains("آجل") || it.contains("مراحل") || it.contains("أقساط") }) {
                termsScore += 15.0
            }
            // At least half the covered offers must name a warranty, e.g. 2 of 3 works because 4 ≥
            // 3.
            if (supplyCells.map { it.second.offer.warranty }.filter { it.isNotBlank() }.size * 2 >= supplyCells.size) {
                termsScore += 10.0
            }
            if (supplyCells.any { it.second.offer.sampleAvailable }) termsScore += 10.0
            if (supplyCells.any { it.second.offer.readyToShip }) termsScore += 5.0

            // COVERAGE — share of needs this supplier can serve (Exact weighs more).
            val coveredWeight = supplyCells.sumOf { (_, cell) ->
                when (cell.level) { MatchLevel.Exact -> 1.0; MatchLevel.Equivalent -> 0.8; MatchLevel.Similar -> 0.6 }
            }
            // Example: 2 Exact and 1 Similar out of 4 needs gives 2.6 / 4 = 65. An empty needs
            // list yields 0 instead of dividing by zero.
            val coverageScore = if (needs.isEmpty()) 0.0 else coveredWeight / needs.size * 100.0

            // Each component is weighted by its priority percentage and the sum is divided by 100.
            // If the weights sum to 100, overall stays within 0..100.
            val overall = (priority.price * priceScore + priority.quality * qualityScore +
                priority.delivery * deliveryScore + priority.service * serviceScore.coerceAtMost(100.0) +
                priority.terms * termsScore.coerceAtMost(100.0) + priority.coverage * coverageScore) / 100.0

            // exactCount is reported separately, since covered counts cells at every match level.
            val exactCount = supplyCells.count { it.second.level == MatchLevel.Exact }
            // The supplier total sums its cells' totals, including any minimum-order over-buys.
            val total = round2(supplyCells.sumOf { it.second.total })

            SupplierScore(
                supplier = supplier,
                covered = supplyCells.size,
                exact = exactCount,
                total = total,
                price = priceScore.roundToInt(),
                quality = qualityScore.roundToInt(),
                delivery = deliveryScore.roundToInt(),
                service = serviceScore.coerceAtMost(100.0).roundToInt(),
                terms = termsScore.coerceAtMost(100.0).roundToInt(),
                coverage = coverageScore.roundToInt(),
                overall = overall.roundToInt(),
                averageLeadDays = avgLead,
                rated = hasQuality,
                warranty = supplyCells.map { it.second.offer.warranty }.filter { it.isNotBlank() }
                    .distinct().take(2).joinToString("، "),
                sample = supplyCells.any { it.second.offer.sampleAvailable },
                incoterms = supplyCells.map { it.second.offer.incoterm }.filter { it.isNotBlank() }
                    .distinct().joinToString("، "),
                origins = supplyCells.map { it.second.offer.origin }.filter { it.isNotBlank() }
                    .distinct().take(3).joinToString("، "),
            )
        }.filterNotNull().sortedWith(
            compareByDescending<SupplierScore> { it.overall }.thenByDescending { it.covered }.thenBy { it.total },
        )

        // Suppliers shown side by side, ranked by the buyer's priority.
        val columns = supplierScores.take(maxColumns.coerceIn(1, 12))

        // A need has no best pick only when no eligible offer reached even the Similar level.
        val uncovered = rows.filter { it.best == null }.map { it.need }
        // splitCells holds one cell per covered need, each possibly from a different supplier.
        val splitCells = rows.mapNotNull { it.best }
        // splitTotal adds the per-need best totals, so it may mix several suppliers.
        val splitTotal = round2(splitCells.sumOf { it.total })
        // The estimate uses the raw need quantities and estimatedUnitCost, without the zero clamp
        // used for buying.
        val estimatedTotal = round2(needs.sumOf { it.quantity * it.estimatedUnitCost })

        // 4) Recommendation blocks, computed over all scored suppliers.
        val recommendations = mutableListOf<SourcingRecommendation>()
        // The ranking sorts by overall, then by coverage, then by lower total, so the first entry
        // is the priority-weighted winner.
        val best = supplierScores.firstOrNull()

        // Best overall value by the buyer's priority weights.
        best?.let {
            // This block exists only when at least one supplier was scored.
            recommendations += SourcingRecommendation(
                "الأفضل إجماليًا",
                it.supplier.key,
                "${it.overall} من 100",
                "يغطي ${it.covered} من ${needs.size} صنف بإجمالي ${money(it.total)} (أولوية «${priority.title}»).",
            )
        }
        // The cheapest supplier among those covering the most needs.
        val maxCovered = supplierScores.maxOfOrNull { it.covered } ?: 0
        // Cheapness is judged only among suppliers with maximal coverage, so a cheap supplier
        // covering fewer items cannot win.
        val cheapest = supplierScores.filter { it.covered == maxCovered }
            .minByOrNull { it.total }
        // The reason text differs depending on whether that coverage is complete.
        cheapest?.let {
            recommendations += SourcingRecommendation(
                "الأقل تكلفة",
                it.supplier.key,
                money(it.total),
                if (maxCovered == needs.size) "أقل إجمالي لكل الأصناف من مورد واحد."
                else "أقل إجمالي بين من يغطون $maxCovered من ${needs.size} صنف.",
            )
        }
        // Best quality (only among suppliers with recorded quality data).
        supplierScores.filter { it.rated }.maxByOrNull { it.quality }?.let {
            // Unrated suppliers are excluded, so their default quality of 60 can never win. The
            // reason cites platform reviews when present, otherwise return history.
            recommendations += SourcingRecommendation(
                "أفضل جودة",
                it.supplier.key,
                "${it.quality} من 100",
                if (it.supplier.reviews > 0) "من ${it.supplier.reviews} تقييم على المنصة." else "من سجل المرتجعات لديك.",
            )
        }
        // Fastest delivery.
        supplierScores.filter { it.averageLeadDays != null }.minByOrNull { it.averageLeadDays!! }?.let {
            // Among equal lead times, minByOrNull keeps the first one, which is the higher-ranked
            // supplier.
            recommendations += SourcingRecommendation(
                "الأسرع توريدًا",
                it.supplier.key,
                "${it.averageLeadDays} يوم",
                "متوسط مدة التجهيز للأصناف التي يغطيها.",
            )
        }
        // Split purchase (per-item best pick across suppliers), with the saving
        // against the cheapest single supplier covering the same number of items.
        val suppliersUsed = splitCells.map { it.supplierKey }.distinct().size
        // The split block needs at least one covered need.
        if (splitCells.isNotEmpty()) {
            // The comparison is against single suppliers covering the same number of items, not
            // necessarily the same items.
            val cheapestSingle = supplierScores.filter { it.covered == splitCells.size }
                .minByOrNull { it.total }
            // With no such supplier the saving is 0, and a non-positive saving omits the saving
            // clause.
            val saving = cheapestSingle?.let { round2(it.total - splitTotal) } ?: 0.0
            recommendations += SourcingRecommendation(
                "الشراء الموزع", null, money(splitTotal),
                "كل صنف من أرخص مورد له ($suppliersUsed مورد)" +
                    if (saving > 0) " — يوفّر ${money(saving)} عن أرخص مورد واحد." else ".",
            )
        }
        // Budget check.
        if (estimatedTotal > 0 && splitCells.size == needs.size) {
            // This runs only when every need is covered and the estimate is positive. A
            // non-negative value means the split purchase is at or under the estimate.
            val over = round2(estimatedTotal - splitTotal)
            // The title flips on the sign, while abs() keeps the amount shown positive.
            recommendations += SourcingRecommendation(
                if (over >= 0) "مقارنة بالتقدير" else "أعلى من التقدير",
                null, money(abs(over)),
                if (over >= 0) "أقل من التكلفة التقديرية في الطلب (${money(estimatedTotal)})."
                else "أعلى من التكلفة التقديرية في الطلب (${money(estimatedTotal)}).",
            )
        }

        // columns is the top slice of all, with maxColumns clamped to 1..12; all keeps every
        // scored supplier for lookups.
        return SourcingResult(
            needs = needs,
            columns = columns,
            all = supplierScores,
            rows = rows,
            recommendations = recommendations,
            splitTotal = splitTotal,
            splitSuppliers = suppliersUsed,
            estimatedTotal = estimatedTotal,
            uncovered = uncovered,
            priority = priority,
        )
    }

    // ------------------------------------------------------------- formatting

    fun fmt(v: Double): String =
        if (abs(v - Math.rint(v)) < 0.005) "%,d".format(Locale.US, Math.rint(v).toLong())
        else "%,.2f".format(Locale.US, v)

    /**
     * fmt drops decimals when a value is within 0.005 of a whole number (12.003 shows as "12",
     * 12.5 as "12.50"). money always shows two grouped decimals followed by the riyal suffix, e.g.
     * 1234.5 becomes "1,234.50".
     */
    fun money(v: Double) = "${"%,.2f".format(Locale.US, v)} ر.س"

    /** Plain-text decision report (recommendations + matrix + per-supplier facts). */
    fun report(result: SourcingResult, title: String): String = buildString {
        // The header counts all scored suppliers, not only the displayed columns.
        appendLine(title)
        appendLine("الأولوية: ${result.priority.title} • الأصناف ${result.needs.size} • الموردون ${result.all.size}")
        appendLine()
        // Names are resolved from all scored suppliers. The split and budget blocks carry a null
        // key, so they print without a name prefix.
        result.recommendations.forEach { r ->
            val name = r.supplierKey?.let { key -> result.all.find { it.supplier.key == key }?.supplier?.name }.orEmpty()
            appendLine("• ${r.title}: ${if (name.isNotBlank()) "$name — " else ""}${r.value}. ${r.reason}")
        }
        appendLine()
        // The matrix lists only the column suppliers, so a best pick from a supplier outside the
        // top columns does not appear here.
        result.rows.forEach { row ->
            appendLine("${row.need.name} — ${fmt(row.need.quantity)} ${row.need.unit}")
            result.columns.forEach { s ->
                val c = row.cells[s.supplier.key]
                // Non-Exact cells show the offer's product name so the buyer sees the substitute.
                // The star marks the per-need pick, and warnings are appended last.
                val cell = c?.let {
                    "${money(it.unitPrice)} للوحدة • ${money(it.total)} • ${it.level.title}" +
                        (if (it.level != MatchLevel.Exact) " (${it.offer.productName})" else "") +
                        (if (it.best) " ★" else "") +
                        (if (it.warnings.isNotEmpty()) " • ${it.warnings.joinToString("، ")}" else "")
                } ?: "—"
                // Suppliers without a cell for this need print a dash.
                appendLine("   ${s.supplier.name}: $cell")
            }
        }
        appendLine()
        // The per-supplier fact lines also cover only the displayed columns, each with its capped
        // component scores.
        result.columns.forEach { s ->
            appendLine(
                "${s.supplier.name} (${s.supplier.source.title}${if (s.supplier.verified) "، موثّق" else ""}): " +
                    "النتيجة ${s.overall} • يغطي ${s.covered}/${result.needs.size} • " +
                    "السعر ${s.price} • الجودة ${s.quality} • التسليم ${s.delivery} • " +
                    "الخدمة ${s.service} • الشروط ${s.terms}" +
                    (s.averageLeadDays?.let { " • التوريد $it يوم" } ?: "") +
                    (if (s.supplier.paymentOptions.isNotEmpty()) " • الدفع: ${s.supplier.paymentOptions.joinToString("، ")}" else "") +
                    (if (s.warranty.isNotBlank()) " • الضمان: ${s.warranty}" else "") +
                    (if (s.supplier.returnPolicy.isNotBlank()) " • الاسترجاع: ${s.supplier.returnPolicy}" else ""),
            )
        }
        // Uncovered needs are listed last, and only when there are any.
        if (result.uncovered.isNotEmpty()) {
            appendLine()
            appendLine("بلا عروض: ${result.uncovered.joinToString("، ") { it.name }}")
        }
    }
}
