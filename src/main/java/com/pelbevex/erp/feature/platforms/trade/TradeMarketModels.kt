/*
 * Turns synced trade records into marketplace data: listed items with supplier trust scores,
 * landed-cost estimates, reply times, the market configuration and stock reorder suggestions.
 * tradeItems keeps active products of sellers that are not suspended or rejected, and computes
 * trustScore once per company. landedCost and stockNeeds then work on those items, and stockNeeds
 * ranks offers through matchWords and matchScore. tradeConfig reads one stored JSON document into
 * a TradeConfig, using a default for each missing field and all defaults if parsing fails. No
 * mutable state is shared between calls; only the category list is built lazily.
 */
package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Agriculture
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Chair
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.ElectricalServices
import androidx.compose.material.icons.filled.Foundation
import androidx.compose.material.icons.filled.Hardware
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PrecisionManufacturing
import androidx.compose.material.icons.filled.Recycling
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Science

import com.pelbevex.erp.data.model.PL
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.random.Random

import org.json.JSONArray
import org.json.JSONObject

// ---------------------------------------------------------------------------
// Reference data
// ---------------------------------------------------------------------------

val TradeCategories: List<TradeCategory> by lazy {
    // Maps each category key to an icon and an ARGB color held as a Long; keys not listed here get
    // the generic Category icon instead.
    val iconMap = mapOf(
        "food" to (Icons.Default.Restaurant to 0xFFB45309),
        "agriculture" to (Icons.Default.Agriculture to 0xFF15803D),
        "chemicals" to (Icons.Default.Science to 0xFF7C3AED),
        "plastics" to (Icons.Default.Recycling to 0xFF0E7490),
        "metals" to (Icons.Default.Hardware to 0xFF475569),
        "machinery" to (Icons.Default.PrecisionManufacturing to 0xFF1D4ED8),
        "electronics" to (Icons.Default.Memory to 0xFF0369A1),
        "electrical" to (Icons.Default.ElectricalServices to 0xFFCA8A04),
        "building" to (Icons.Default.Foundation to 0xFF92400E),
        "textiles" to (Icons.Default.Checkroom to 0xFFBE185D),
        "furniture" to (Icons.Default.Chair to 0xFF78350F),
        "auto" to (Icons.Default.DirectionsCar to 0xFF334155),
        "medical" to (Icons.Default.MedicalServices to 0xFFDC2626),
    )
    // Order and titles come from PL.tradeModelsCategories, and the list is built once, on first
    // access, because of the lazy delegate.
    PL.tradeModelsCategories.map { (key, title) ->
        val (icon, color) = iconMap[key] ?: (Icons.Default.Category to 0xFF0369A1)
        TradeCategory(key, title, icon, color)
    }
}

val Incoterms: List<Pair<String, String>> =
    PL.tradeModelsIncoterms

/**
 * landedCost sets freight to zero when the item's Incoterm is in this set, and
 * incotermIncludesFreight runs the same test; InsuranceIncluded sets insurance to zero in the same
 * way.
 */
private val FreightIncluded = setOf("", "", "", "", "", "", "")
private val InsuranceIncluded = setOf("", "", "", "", "")

/**
 * Lookup table for customizationText, which trims and lowercases a key before looking it up; the
 * LinkedHashMap keeps the listed order.
 */
val TradeCustomizations: LinkedHashMap<String, String> = linkedMapOf(
    "" to "تصنيع بعلامتك OEM",
    "" to "تصميم حسب الطلب ODM",
    "logo" to "طباعة شعارك",
    "packaging" to "تغليف مخصص",
    "color" to "ألوان مخصصة",
    "size" to "مقاسات مخصصة",
    "material" to "خامة مخصصة",
    "label" to "ملصق مخصص",
)

/**
 * Default order and titles of the home sections, all visible. tradeConfig uses this list to drop
 * unknown saved sections, put back missing ones and fill in blank titles.
 */
val DefaultTradeSections: List<TradeMarketSection> = listOf(
    "banners" to "",
    "shortcuts" to "",
    "services" to "خدمات الصفقة",
    "promises" to "مزايا المنصة",
    "rankings" to "لوحة الصدارة",
    "featured" to "مختارات PELBEVEX",
    "stock" to "موردون لمخزونك",
    "" to "طلب تسعير",
    "samples" to "طلب عينات",
    "viewed" to "شوهدت مؤخرًا",
    "following" to "جديد من تتابعهم",
    "customization" to "",
    "deals" to "صفقات محدودة",
    "ready" to "متوفر للإرسال فورًا",
    "suppliers" to "الأعلى ثقة من الموردين",
    "forYou" to "قد يعجبك",
    "all" to "كل المنتجات",
).map { (key, title) -> TradeMarketSection(key, title, true) }

/**
 * stockNeeds skips products whose productType is in this set; a null type is compared as an empty
 * string.
 */
private val NonStockTypes = setOf("", "", "", "", "")

/**
 * matchWords removes these after normalising, so they never count toward a match.
 */
private val MatchStopWords = setOf(
    "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    "", "", "",
    "", "", "",
)

// ---------------------------------------------------------------------------
// Helpers
// ---------------------------------------------------------------------------

fun choiceText(options: List<Pair<String, String>>, key: String): String =
    options.firstOrNull { it.first == key }?.second ?: key

/**
 * Never returns null: an unknown key gets a category with the generic icon and the choiceText
 * title, which is the raw key when PL has no entry for it.
 */
fun tradeCategory(key: String): TradeCategory =
    TradeCategories.firstOrNull { it.key == key }
        ?: TradeCategory(
            key,
            choiceText(PL.tradeModelsCategories, key),
            Icons.Default.Category,
            0xFF0369A1,
        )

/**
 * Turns free text into price tiers; a line yields a tier only if it splits into exactly two
 * trimmed parts.
 */
fun parseTiers(text: String): List<PriceTier> =
    text.split(*charArrayOf())
        .mapNotNull { line ->
            val parts = line.split(*charArrayOf(), limit = 2).map { it.trim() }
            if (parts.size != 2) return@mapNotNull null
            // Thousands commas and a "+" are stripped, so "1,000+" reads as 1000.
            val qty = parts[0].replace(",", "").replace("+", "").toDoubleOrNull()
            val price = parts[1].replace(",", "").toDoubleOrNull()
            // Unparsable, zero or negative quantities and prices drop the whole line.
            if (qty != null && price != null && qty > 0 && price > 0) PriceTier(qty, price) else null
        }
        .groupBy { it.fromQuantity }
        .map { it.value.last() }
        .sortedBy { it.fromQuantity }

/**
 * Writes one "quantity: price" line per tier in ascending quantity, trimming trailing zeros from
 * both numbers.
 */
fun formatTiers(tiers: List<PriceTier>): String =
    tiers.sortedBy { it.fromQuantity }
        .joinToString("\n") { t ->
            "${String.format(Locale.US, "", t.fromQuantity).trimEnd('0').trimEnd(*charArrayOf())}: " +
                String.format(Locale.US, "", t.unitPrice).trimEnd('0').trimEnd(*charArrayOf())
        }

/**
 * Uses the device's default time zone; the yyyy-MM-dd form lets dates be compared as plain
 * strings.
 */
private fun getToday(): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

/**
 * Sums six parts worth 25, 15, 20, 15, 10 and 15 points. A part with no history behind it gets a
 * middle value rather than zero.
 */
fun trustScore(company: SyncedRecord?, data: RecordData): TrustScore {
    if (company == null) {
        // With no company, the score is zero, with no parts and no statistics.
        return TrustScore(0, emptyList(), 0.0, 0, 0, 0.0, null)
    }
    val key = company.key
    val parts = mutableListOf<TrustPart>()

    // الهوية الموثّقة 25
    val verified = company.get("Status") == "verified"
    parts.add(
        TrustPart(
            "",
            if (verified) 25 else 0,
            25,
            if (verified) "تحققت الإدارة من السجل والتراخيص" else "لم يُوثَّق بعد",
        )
    )

    // المستندات النظامية سارية 15
    val docs = data.rows("GtlDocuments")
        .filter { it.get("companyKey") == key && it.get("Status") == "accepted" }
    // An accepted document counts as valid if its expiry date is shorter than ten characters or
    // falls on or after today, compared as ISO strings.
    val docsValid = docs.filter { d ->
        val exp = d.get("ExpiresOn").take(10)
        exp.length < 10 || exp >= getToday()
    }
    val hasCr = docsValid.any { it.get("Kind") == "" }
    // The full 15 points needs a document of the required Kind plus at least two valid documents;
    // otherwise two or more give 12 and one gives 8.
    val docsPts = if (hasCr && docsValid.size >= 2) 15
    else if (docsValid.size >= 2) 12
    else if (docsValid.size == 1) 8
    else 0
    // The number of accepted documents that failed the expiry test.
    val expired = docs.size - docsValid.size
    parts.add(
        TrustPart(
            "",
            docsPts,
            15,
            "${docsValid.size} مستند مقبول ساري" + if (expired > 0) "$expired" else "",
        )
    )

    // التقييم 20
    val reviews = data.rows("GtlReviews")
        .filter { it.get("companyKey") == key && it.get("Status") != "hidden" && it.int("Rating") in 1..5 }
    // Ratings outside 1..5 and hidden reviews are already left out here.
    val avg = if (reviews.isEmpty()) 0.0 else reviews.map { it.int("Rating") }.average()
    // For example, an average of 4.2 gives 4.2/5*20 = 16.8, which rounds to 17; with no reviews
    // the part gets 10.
    val revPts = if (reviews.isEmpty()) 10 else ((avg / 5) * 20).roundToInt()
    val revNote =
        if (reviews.isEmpty()) "لا تقييمات بعد"
        else "${String.format(Locale.US, "", avg)}${reviews.size}"
    parts.add(TrustPart("", revPts, 20, revNote))

    // الالتزام بالطلبات 15
    val orders = data.rows("GtlOrders").filter { it.get("sellerKey") == key }
    // Only finished orders are counted, so open orders neither help nor hurt.
    val finished = orders.filter { it.get("Status") in setOf("completed", "terminated", "cancelled") }
    val completed = finished.count { it.get("Status") == "completed" }
    // For example, 9 completed out of 12 finished gives 0.75*15 = 11.25, which rounds to 11.
    val compPts = if (finished.isEmpty()) 8 else ((completed.toDouble() / finished.size) * 15).roundToInt()
    val compNote =
        if (finished.isEmpty()) "لا طلبيات منتهية بعد"
        else "$completed مكتملة من ${finished.size}"
    parts.add(TrustPart("إتمام الطلبيات", compPts, 15, compNote))

    // تحكيم بلا نزاعات 10
    val orderNos = orders.map { it.get("Number") }.filter { it.isNotBlank() }.toSet()
    val disputes = data.rows("GtlDisputes").count { orderNos.contains(it.get("OrderNo")) }
    val disputeRate = if (orders.isEmpty()) 0.0 else disputes.toDouble() / orders.size
    // Each 10% of dispute rate costs 4 points: 1 dispute over 8 orders gives 10 - 5 = 5 points. A
    // rate of 25% or more drops the part to 0.
    val disPts = if (orders.isEmpty()) 5 else (10 - (disputeRate * 40).roundToInt()).coerceIn(0, 10)
    val disNote =
        if (orders.isEmpty()) "لا سجل بعد"
        else "$disputes نزاع على ${orders.size}"
    parts.add(TrustPart("", disPts, 10, disNote))

    // التسليم في الموعد 15
    val shipments = data.rows("GtlShipments").filter { s ->
        orderNos.contains(s.get("OrderNo")) &&
            s.get("Status") == "delivered" &&
            s.get("") .length >= 10 &&
            s.get("DeliveredAt").length >= 10
    }
    // The share of shipments delivered on or before the due date, comparing the first ten
    // characters as strings; null when there are none.
    val onTime =
        if (shipments.isEmpty()) null
        else shipments.count { s ->
            s.get("DeliveredAt").take(10) <= s.get("").take(10)
        }.toDouble() / shipments.size
    // With no delivered shipments, the part gets 8 of its 15 points.
    val otPts = onTime?.let { (it * 15).roundToInt() } ?: 8
    val otNote =
        if (onTime != null) {
            "${(onTime * 100).roundToInt()}${shipments.size}"
        } else "لا شحنات مسلّمة بعد"
    parts.add(TrustPart("التسليم في الموعد", otPts, 15, otNote))

    // The part maximums add up to 100, so the clamp only bounds the sum.
    val total = parts.sumOf { it.points }.coerceIn(0, 100)
    // avg stays 0.0 when there are no reviews, and onTime stays null when there are no shipments.
    return TrustScore(total, parts, avg, reviews.size, orders.size, disputeRate, onTime)
}

fun tradeItems(data: RecordData): List<TradeItem> {
    val companies = data.rows("GtlCompanies").associateBy { it.key }
    val scores = HashMap<String, TrustScore>()
    // A product with a blank Status is treated as active.
    return data.rows("GtlProducts")
        .filter { (it.get("Status").ifBlank { "active" }) == "active" }
        .mapNotNull { record ->
            val company = companies[record.get("companyKey")]
            // A product whose company is not found is kept with a null company; only suspended or
            // rejected companies remove it.
            if (company?.get("Status") in setOf("suspended", "rejected")) return@mapNotNull null
            // The cache is keyed by company key, so each company is scored once; all products
            // without a company share the "" key and its zero score.
            val trust = scores.getOrPut(company?.key ?: "") { trustScore(company, data) }
            TradeItem(record, company, trust)
        }
}

/**
 * Works out landed cost from goods, freight, insurance, duty, fees and VAT. For example, goods
 * 2000 and freight 300 with 0.5% insurance give CIF 2311.5; 5% duty is 115.575; fees of 100 plus
 * 1% handling are 123.115; 15% VAT on 2550.19 is 382.5285, for a total of 2932.7185.
 */
fun landedCost(
    item: TradeItem,
    quantity: Double,
    freightTotal: Double,
    dutyPercent: Double,
    vatPercent: Double,
    config: TradeConfig = TradeConfig(),
): LandedCost {
    // The unit price comes from item.unitPriceFor at this quantity, so bigger orders can fall into
    // a cheaper tier.
    val unit = item.unitPriceFor(quantity)
    val goods = unit * quantity
    val term = item.record.get("Incoterm").ifBlank { "" }
    // Unless the Incoterm already includes freight, the freight is raised to at least
    // config.minFreight.
    val freight = if (term in FreightIncluded) 0.0 else maxOf(freightTotal, config.minFreight)
    val insurance =
        if (term in InsuranceIncluded) 0.0
        else (goods + freight) * config.insurancePercent / 100
    val cif = goods + freight + insurance
    val delivered = term == "" // DDP: التخليص والرسوم على البائع
    val duty = if (delivered) 0.0 else cif * dutyPercent / 100
    val fees =
        if (delivered) 0.0
        else config.clearanceFee + cif * config.handlingPercent / 100
    // VAT is charged on CIF plus duty plus fees, not on the goods alone.
    val vat = if (delivered) 0.0 else (cif + duty + fees) * vatPercent / 100
    // The total is CIF plus duty, fees and VAT; fees is passed as the last argument.
    return LandedCost(quantity, unit, goods, freight, insurance, duty, vat, cif + duty + fees + vat, fees)
}

fun incotermIncludesFreight(code: String): Boolean = code in FreightIncluded

/**
 * A known key returns its title; an unknown key is returned trimmed, with its case kept.
 */
fun customizationText(key: String): String {
    val k = key.trim().lowercase(Locale.ROOT)
    return TradeCustomizations[k] ?: key.trim()
}

/**
 * Gives the median time in hours between a message from someone else and the company's next reply,
 * across threads grouped by RefType and RefNo; null when no reply can be measured.
 */
fun responseHours(companyName: String, data: RecordData): Double? {
    if (companyName.isBlank()) return null
    val gaps = mutableListOf<Double>()
    var pending: Long? = null
    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    val byRef = data.rows("GtlMessages").groupBy { "${it.get("RefType")}:${it.get("RefNo")}" }
    for (bucket in byRef.values) {
        val list = bucket.sortedWith(compareBy { it.get("") })
        // Threads in which the company never sent a message are skipped.
        if (list.none { it.get("Sender") == companyName }) continue
        // Reset for each thread so that an unanswered message in one thread is never paired with a
        // reply in another.
        pending = null
        for (msg in list) {
            val at = try {
                // Only the first 16 characters are used, with 'T' turned into a space, so ISO
                // timestamps parse; a timestamp that fails to parse skips that message.
                fmt.parse(msg.get("").take(16).replace('T', ' '))?.time
            } catch (_: Throwable) {
                null
            } ?: continue
            if (msg.get("Sender") == companyName) {
                // A company message closes the open wait; a company message with nothing open adds
                // no gap.
                pending?.let { gaps += (at - it) / 3_600_000.0 }; pending = null
            } else if (pending == null) {
                pending = at
            }
        }
    }
    if (gaps.isEmpty()) return null
    // For an even count this picks the upper middle value: gaps [1, 3, 5, 8] give 5. A negative
    // gap is reported as 0.
    return gaps.sorted()[gaps.size / 2].coerceAtLeast(0.0)
}

fun responseText(hours: Double?): String = when {
    hours == null -> "لم يرد على محادثات بعد"
    hours < 1 -> "يرد عادة خلال أقل من ساعة"
    // Between one and 24 hours the value is rounded to whole hours; above that it becomes days, so
    // 30 hours rounds to 1 day.
    hours < 24 -> "يرد عادة خلال ${hours.roundToInt()}"
    else -> "يرد عادة خلال ${(hours / 24).roundToInt().coerceAtLeast(1)}"
}

/**
 * A trailing ".00" is removed before the currency, which follows after a space.
 */
fun tradeMoney(value: Double, currency: String): String =
    "${String.format(Locale.US, "", value).removeSuffix(".00")} $currency"

/**
 * Whole values are formatted as a Long so that no fraction appears.
 */
fun tradeQty(value: Double): String =
    if (value % 1.0 == 0.0) String.format(Locale.US, "", value.toLong())
    else String.format(Locale.US, "", value)

fun tradeNumber(prefix: String): String {
    // The prefix is followed by the epoch seconds in base 36 and four random base-36 characters,
    // zero-padded and upper-cased; 36^4 keeps the random part to at most four characters.
    val rnd = (System.currentTimeMillis() / 1000).toString(36).uppercase(Locale.ROOT) +
        Random.nextInt(36 * 36 * 36 * 36).toString(36).padStart(4, '0').uppercase(Locale.ROOT)
    return "$prefix$rnd"
}

// ---------------------------------------------------------------------------
// Market configuration (ConfigJson of GtlMarketConfig/market)
// ---------------------------------------------------------------------------

fun tradeConfig(data: RecordData): TradeConfig {
    // A missing record or a blank ConfigJson gives the default configuration.
    val raw = data.find("GtlMarketConfig", "market")?.get("ConfigJson").orEmpty()
    if (raw.isBlank()) return TradeConfig()
    // Any exception while parsing falls through to a full default TradeConfig.
    return try {
        val o = JSONObject(raw)
        // Entries that are not objects are skipped, and sections whose key is not a default
        // section are dropped.
        val saved = buildList {
            val arr = o.optJSONArray("sections") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val s = arr.optJSONObject(i) ?: continue
                add(TradeMarketSection(s.optString("key"), s.optString("title"), s.optBoolean("visible", true)))
            }
        }.filter { s -> DefaultTradeSections.any { it.key == s.key } }
        val missing = DefaultTradeSections.filter { d -> saved.none { it.key == d.key } }
        val sections = run {
            // دمج الأقسام المفقودة في مكانها الافتراضي
            val out = saved.toMutableList()
            missing.forEach { d ->
                val at = DefaultTradeSections.indexOf(d).coerceAtMost(out.size)
                out.add(at, d)
            }
            out
        }.map { s ->
            if (s.title.isBlank()) s.copy(title = DefaultTradeSections.first { it.key == s.key }.title) else s
        }
        // The action and button text have defaults; banners with blank titles are dropped.
        val banners = buildList {
            val arr = o.optJSONArray("banners") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val b = arr.optJSONObject(i) ?: continue
                add(
                    TradeMarketBanner(
                        b.optString("title"),
                        b.optString("subtitle"),
                        b.optString("color", ""),
                        b.optString("action", "search"),
                        b.optString("value"),
                        b.optString("button", "تسوّق الآن"),
                        b.optString("until"),
                    )
                )
            }
        }.filter { it.title.isNotBlank() }
        val base = TradeConfig()
        // The freight rates per mode fall back to the literals written here, not to base.
        // rfqDeadlineDays is clamped to 1..120 and compareMax to 2..6.
        TradeConfig(
            landedEnabled = o.boolOr("landedEnabled", base.landedEnabled),
            freight = mapOf(
                "" to o.numOr("freightSea", 0.35),
                "land" to o.numOr("freightLand", 0.60),
                "rail" to o.numOr("freightRail", 0.50),
                "" to o.numOr("freightAir", 5.00),
                "express" to o.numOr("freightExpress", 8.00),
            ),
            freightDefaultMode = o.strOr("freightDefaultMode", base.freightDefaultMode),
            minFreight = o.numOr("minFreight", base.minFreight),
            insurancePercent = o.numOr("insurancePercent", base.insurancePercent),
            dutyPercent = o.numOr("dutyPercent", base.dutyPercent),
            vatPercent = o.numOr("vatPercent", base.vatPercent),
            clearanceFee = o.numOr("clearanceFee", base.clearanceFee),
            handlingPercent = o.numOr("handlingPercent", base.handlingPercent),
            buyerCanEdit = o.boolOr("buyerCanEdit", base.buyerCanEdit),
            landedNote = o.strOr("landedNote", base.landedNote),
            marketOpen = o.boolOr("marketOpen", base.marketOpen),
            closedMessage = o.strOr("closedMessage", base.closedMessage),
            verifiedOnlyToSell = o.boolOr("verifiedOnlyToSell", false),
            verifiedOnlyToQuote = o.boolOr("verifiedOnlyToQuote", false),
            cartEnabled = o.boolOr("cartEnabled", true),
            samplesEnabled = o.boolOr("samplesEnabled", true),
            retailEnabled = o.boolOr("retailEnabled", true),
            inquiryOpensRfq = o.boolOr("inquiryOpensRfq", true),
            rfqDeadlineDays = o.numOr("rfqDeadlineDays", 14.0).toInt().coerceIn(1, 120),
            compareMax = o.numOr("compareMax", 4.0).toInt().coerceIn(2, 6),
            showTrust = o.boolOr("showTrust", true),
            showResponseTime = o.boolOr("showResponseTime", true),
            showPromises = o.boolOr("showPromises", true),
            supportPhone = o.strOr("supportPhone", ""),
            supportEmail = o.strOr("supportEmail", ""),
            supportWhatsapp = o.strOr("supportWhatsapp", ""),
            terms = o.strOr("terms", ""),
            accentColor = o.strOr("accentColor", base.accentColor),
            announcement = o.strOr("announcement", ""),
            announcementColor = o.strOr("announcementColor", base.announcementColor),
            sections = sections,
            banners = banners,
            featuredProducts = o.strList("featuredProducts"),
            featuredTitle = o.strOr("featuredTitle", base.featuredTitle).ifBlank { base.featuredTitle },
            featuredSuppliers = o.strList("featuredSuppliers"),
            hiddenCategories = o.strList("hiddenCategories"),
        )
    } catch (_: Throwable) {
        TradeConfig()
    }
}

/**
 * A missing key gives the default; a present key goes through optBoolean, which also falls back to
 * the default when the value is not a boolean.
 */
private fun JSONObject.boolOr(k: String, default: Boolean) =
    if (has(k)) optBoolean(k, default) else default

/**
 * A present value that is not a number, or that reads as NaN, gives the default.
 */
private fun JSONObject.numOr(k: String, default: Double): Double =
    if (has(k)) optDouble(k, default).takeIf { !it.isNaN() } ?: default else default

/**
 * An explicit JSON null gives the default rather than a string.
 */
private fun JSONObject.strOr(k: String, default: String) =
    if (has(k) && !isNull(k)) optString(k, default) else default

/**
 * A missing or non-array key gives an empty list, and blank entries are removed.
 */
private fun JSONObject.strList(k: String): List<String> {
    val arr = optJSONArray(k) ?: return emptyList()
    return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
}

fun parseHexColor(hex: String, fallback: Long): Long =
    try {
        val clean = hex.trim().removePrefix("#")
        // Only six hex digits are accepted: "#336699" becomes 0xFF336699, fully opaque. Any other
        // length, or bad digits (caught below), gives the fallback.
        if (clean.length == 6) clean.toLong(16) or 0xFF000000L else fallback
    } catch (_: Throwable) {
        fallback
    }

// ---------------------------------------------------------------------------
// Stock reorder suggestions
// ---------------------------------------------------------------------------

fun matchWords(text: String): Set<String> {
    // Folds the alef variants to bare alef, taa marbuta to haa and alef maqsura to yaa, and turns
    // harakat and non-alphanumeric characters into spaces, so spelling variants compare equal.
    val clean = text.lowercase(Locale.ROOT).map { c ->
        when (c) {
            'أ', 'إ', 'آ' -> 'ا'
            'ة' -> 'ه'
            'ى' -> 'ي'
            else -> if (c in '\u064B'..'\u0652' || !c.isLetterOrDigit()) ' ' else c
        }
    }.joinToString("")
    // A leading prefix is cut from words longer than three characters; then one-letter words and
    // stop words are dropped.
    return clean.split(*charArrayOf())
        .filter { it.isNotBlank() }
        .map { if (it.length > 3 && it.startsWith("")) it.substring(2) else it }
        .filter { it.length > 1 && it !in MatchStopWords }
        .toSet()
}

fun matchScore(need: Set<String>, category: String, item: TradeItem): Int {
    if (need.isEmpty()) return 0
    val have = matchWords("${item.name} ${item.record.get("Brand")} ${item.record.get("Description")}")
    // A needed word counts if the item has the same word, or if one word starts with the other and
    // both have at least four characters.
    val common = need.count { w ->
        w in have || have.any { h -> h.length >= 4 && w.length >= 4 && (h.startsWith(w) || w.startsWith(h)) }
    }
    if (common == 0) return 0
    // Integer share of matched words out of 80: 2 of 3 words gives 160/3 = 53.
    var score = (80 * common / need.size)
    val category1 = item.record.get("Category")
    // The category bonus applies in either direction: the item's category contains the given text,
    // or the given text contains the item category's title.
    if (category.isNotBlank() && (
            category1.contains(category, ignoreCase = true) ||
                category.contains(tradeCategory(category1).title, ignoreCase = true)
            )
    ) score += 15
    // The first two needed words in the set's iteration order, joined by a space, must appear in
    // the item name to earn 5 more points.
    if (item.name.contains(need.take(2).joinToString(" "), ignoreCase = true)) score += 5
    return score.coerceIn(0, 100)
}

fun stockNeeds(
    products: List<Product>,
    items: List<TradeItem>,
    myCompany: String,
    limit: Int = 12,
): List<TradeStockNeed> {
    // Keeps tracked products with a positive reorder level, stock at or below it, a stock type and
    // a name; the most depleted by quantity/reorderLevel come first, capped at 60.
    val low = products.filter {
        it.trackInventory &&
            it.reorderLevel > 0 &&
            it.quantity <= it.reorderLevel &&
            (it.productType ?: "") !in NonStockTypes &&
            it.arabicName.ifBlank { it.englishName }.isNotBlank()
    }.sortedBy { it.quantity / it.reorderLevel }.take(60)
    if (low.isEmpty()) return emptyList()
    // The user's own company's offers are left out, but only when myCompany is not blank.
    val offers = items.filter { !(it.company?.key == myCompany && myCompany.isNotBlank()) }

    val suggestions = mutableListOf<TradeStockNeed>()
    for (p in low) {
        val need = matchWords(p.arabicName.ifBlank { p.englishName })
        // The suggested quantity refills to twice the reorder level: level 10 with 3 in stock
        // gives ceil(17) = 17, and never less than 1.
        val qty = ceil(p.reorderLevel * 2 - p.quantity).coerceAtLeast(1.0)
        val matches = offers.map { it to matchScore(need, p.mainCategory, it) }
            .filter { it.second >= 40 }
            .map { (item, score) ->
                val q = maxOf(qty, item.minOrder)
                TradeStockOffer(item, score, item.unitPriceFor(q), q)
            }
            .sortedWith(
                compareByDescending<TradeStockOffer> { it.match }
                    .thenByDescending { it.item.trust.total }
                    .thenBy { it.unitPrice },
            )
            .take(3)
        // Products with no offer at a score of 40 or more are skipped and do not count toward
        // limit.
        if (matches.isNotEmpty()) suggestions += TradeStockNeed(p, qty, matches)
        if (suggestions.size >= limit) break
    }
    return suggestions
}
