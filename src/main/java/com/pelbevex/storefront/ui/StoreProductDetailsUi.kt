/*
 * Builds the Compose pieces of a product page and its explore grid, plus the ordering that feeds
 * that grid. ProductTradeBox turns volume price tiers, minimum order quantity and logistics fields
 * of StoreProductDetails into a range table and summary lines. ProductStoreDetailsSection merges
 * explicit specs with derived facts into one table and shows highlights, a collapsible description
 * and warranty and return lines. ExploreProductCard draws one grid tile, and exploreRound picks
 * the order of the other catalog products for a given round. All quantity text goes through the
 * shared qtyFormat, so ranges, minimum quantities and weights are formatted the same way.
 */
package com.pelbevex.storefront.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.storefront.model.StoreProduct
import com.pelbevex.storefront.model.StoreProductDetails
import java.text.DecimalFormat

/**
 * Shared quantity formatter with digit grouping and at most two decimals, so 1500.5 prints as
 * "1,500.5" and 12.0 as "12"; it uses the default locale's symbols.
 */
private val qtyFormat = DecimalFormat("#,##0.##")

/**
 * Trade ("wholesale") box for a product: volume price tiers as a table,
 * minimum order quantity, shipping origin and lead time. Hidden entirely
 * when the product carries none of these.
 */
@Composable
fun ProductTradeBox(details: StoreProductDetails, price: Double, unit: String, currency: String) {
    // Tiers are read in list order, so the ranges below only make sense when priceTiers is sorted
    // by ascending minQuantity.
    val hasTiers = details.priceTiers.isNotEmpty()
    val hasLogistics = details.shipsFrom.isNotBlank() || details.leadTimeDays > 0
    // A minimum of exactly 1 is treated as no minimum, so neither the MOQ line nor the MOQ start
    // cell appears for it.
    val hasMoq = details.minOrderQuantity > 1.0
    // Returns before any layout when there is nothing to show; the last two checks repeat
    // hasLogistics.
    if (!hasTiers && !hasMoq && details.shipsFrom.isBlank() && details.leadTimeDays <= 0) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (hasTiers) {
            Text(
                "أسعار الجملة",
                color = StoreAmazon.Ink,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold
            )
            // Range cells: from the minimum order quantity (when below the
            // first breakpoint) through each tier to its break.
            val start = if (hasMoq) details.minOrderQuantity else 1.0
            // Each cell pairs a range label with a price. With minimum 5, base price 10 and tiers
            // (10 at 9) and (50 at 8), this yields "5 - 9" at 10, "10 - 49" at 9 and "50+" at 8.
            val cells = buildList {
                // first() is reached only under hasTiers, so the list is never empty here.
                val first = details.priceTiers.first().minQuantity
                // Quantities below the first breakpoint get the product's base price; if the start
                // is already at or above the first tier, no leading cell is added.
                if (start < first) add("${qtyFormat.format(start)} - ${qtyFormat.format(first - 1)}" to price)
                details.priceTiers.forEachIndexed { idx, tier ->
                    val next = details.priceTiers.getOrNull(idx + 1)
                    // A tier ends one below the next tier's minimum, and only the last tier is
                    // open-ended with a "+".
                    val range = if (next != null) {
                        "${qtyFormat.format(tier.minQuantity)} - ${qtyFormat.format(next.minQuantity - 1)}"
                    } else {
                        "${qtyFormat.format(tier.minQuantity)}+"
                    }
                    add(range to tier.price)
                }
            }
            // IntrinsicSize.Min gives the row the height of its tallest cell, which lets the
            // divider boxes below fill that full height.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min)
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, StoreAmazon.Hairline, RoundedCornerShape(8.dp))
            ) {
                // Cells share the width equally through weight(1f), so many tiers make each cell
                // narrow and the single-line texts ellipsize.
                cells.forEachIndexed { idx, (range, tierPrice) ->
                    if (idx > 0) {
                        // A one-pixel-wide divider goes before every cell except the first, so n
                        // cells get n - 1 dividers.
                        Box(
                            Modifier
                                .width(1.dp)
                                .fillMaxHeight()
                                .background(StoreAmazon.Hairline)
                        )
                    }
                    // The first cell gets a tinted background and the ink colour, while later
                    // cells use the deal colour for their price.
                    Column(
                        Modifier
                            .weight(1f)
                            .background(if (idx == 0) Color(0xFFFFF7ED) else Color.White)
                            .padding(horizontal = 6.dp, vertical = 8.dp)
                    ) {
                        Text(
                            "${DecimalFormat("#,##0.##").format(tierPrice)} $currency",
                            color = if (idx == 0) StoreAmazon.Ink else StoreAmazon.Deal,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The range label carries the caller's unit, for example "10 - 49"
                        // followed by the unit string.
                        Text(
                            "$range $unit",
                            color = StoreAmazon.Muted,
                            fontSize = 10.5.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
        // Shown independently of the table, so a minimum order without tiers still appears on its
        // own line.
        if (hasMoq) {
            Text(
                "أقل كمية للطلب: ${qtyFormat.format(details.minOrderQuantity)} $unit",
                color = StoreAmazon.Ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
        if (hasLogistics) {
            // Ships-from and lead time become separate parts joined by a middle dot; either part
            // may be missing.
            val lines = buildList {
                if (details.shipsFrom.isNotBlank()) add("يُشحن من ${details.shipsFrom}")
                // A lead time of exactly 1 uses the singular day word, and any larger count uses
                // the plural.
                if (details.leadTimeDays > 0) add("يُجهَّز خلال ${details.leadTimeDays} ${if (details.leadTimeDays == 1) "يوم" else "أيام"}")
            }
            Text(lines.joinToString(" · "), color = StoreAmazon.Muted, fontSize = 12.5.sp)
        }
    }
}

/**
 * Product information block: highlight bullets, a spec table, a clamped
 * description with a show more / show less toggle, and warranty and
 * return policy lines. Each part is shown only when it has content.
 */
@Composable
fun ProductStoreDetailsSection(product: StoreProduct, details: StoreProductDetails) {
    // Sections are spaced 16dp apart and each is skipped when it has no content, so an empty
    // details object renders only the white surface.
    Surface(modifier = Modifier.fillMaxWidth(), color = Color.White) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (details.highlights.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        "حول هذا المنتج",
                        color = StoreAmazon.Ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Each highlight becomes a row with a bullet glyph beside text that can wrap
                    // to several lines.
                    details.highlights.forEach { line ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                "•",
                                color = StoreAmazon.Ink,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                line,
                                color = StoreAmazon.Ink,
                                fontSize = 14.sp,
                                lineHeight = 21.sp
                            )
                        }
                    }
                }
            }
            // Explicit specs are added first, so a spec carrying the same name as a derived fact
            // wins, and the derived fact is dropped.
            val specRows = buildList {
                details.specs.forEach { add(it.name to it.value) }
                // Adds a non-blank fact unless a row with that name already exists.
                fun addIf(name: String, value: String) {
                    // none() scans the rows built so far, so the duplicate check also covers facts
                    // added earlier by addIf.
                    if (value.isNotBlank() && none { it.first == name }) add(name to value)
                }
                // A null weight adds no row. Below 1 kg the weight is shown in grams: 0.25 becomes
                // "250" grams, while 2.5 stays "2.5" kg.
                details.weightKg?.let {
                    addIf(
                        "الوزن",
                        if (it < 1) {
                            "${qtyFormat.format(it * 1000)} جرام"
                        } else {
                            "${qtyFormat.format(it)} كجم"
                        }
                    )
                }
                addIf("الأبعاد", details.dimensions)
                addIf("التغليف", details.packaging)
                addIf("يُشحن من", details.shipsFrom)
                // The product code is always a candidate row, so the table appears whenever the
                // code is non-blank even without other specs.
                addIf("رمز الصنف", product.code)
            }
            if (specRows.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "المواصفات",
                        color = StoreAmazon.Ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, StoreAmazon.Hairline, RoundedCornerShape(8.dp))
                    ) {
                        // Dividers go between rows only, never above the first row.
                        specRows.forEachIndexed { idx, (name, value) ->
                            if (idx > 0) HorizontalDivider(color = StoreAmazon.Hairline)
                            // IntrinsicSize.Min with fillMaxHeight on the name cell lets its grey
                            // background stretch when the value text wraps taller than the name.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .height(IntrinsicSize.Min)
                            ) {
                                // Weights 0.42 to 1 give the name column about 30% of the row
                                // width.
                                Text(
                                    name,
                                    modifier = Modifier
                                        .weight(0.42f)
                                        .fillMaxHeight()
                                        .background(Color(0xFFF3F4F6))
                                        .padding(10.dp),
                                    color = StoreAmazon.Ink,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    value,
                                    modifier = Modifier.weight(1f).padding(10.dp),
                                    color = StoreAmazon.Ink,
                                    fontSize = 13.sp
                                )
                            }
                        }
                    }
                }
            }
            if (details.description.isNotBlank()) {
                // Expanded state is keyed to the product code; collapsed,
                // the description is clamped to six lines.
                var expanded by remember(product.code) { mutableStateOf(false) }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        "الوصف",
                        color = StoreAmazon.Ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        details.description,
                        color = StoreAmazon.Ink,
                        fontSize = 14.sp,
                        lineHeight = 22.sp,
                        maxLines = if (expanded) Int.MAX_VALUE else 6,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The toggle depends on character count, not on whether the text actually
                    // overflows six lines; text of 280 characters or fewer gets no button even if
                    // clamped.
                    if (details.description.length > 280) {
                        TextButton(onClick = { expanded = !expanded }) {
                            Text(
                                if (expanded) "عرض أقل" else "عرض المزيد",
                                color = StoreAmazon.Link
                            )
                        }
                    }
                }
            }
            // The heading appears when either line has content, and each line is then shown only
            // when its own text is non-blank.
            if (details.warranty.isNotBlank() || details.returnPolicy.isNotBlank()) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "الضمان والإرجاع",
                        color = StoreAmazon.Ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    if (details.warranty.isNotBlank()) {
                        Text(
                            "الضمان: ${details.warranty}",
                            color = StoreAmazon.Ink,
                            fontSize = 14.sp
                        )
                    }
                    if (details.returnPolicy.isNotBlank()) {
                        Text(
                            "الإرجاع: ${details.returnPolicy}",
                            color = StoreAmazon.Ink,
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }
}

/** Compact explore grid card: square image, two-line title, star rating,
 *  optional lightning deal strip, price and an out-of-stock note.
 *  Tapping calls [onOpen]. */
@Composable
fun ExploreProductCard(
    product: StoreProduct,
    currency: String,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole card is the click target; onOpen receives no arguments, so the caller binds the
    // product itself.
    Surface(
        onClick = onOpen,
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        color = Color.White,
        border = BorderStroke(0.7.dp, StoreAmazon.Hairline.copy(alpha = 0.7f)),
    ) {
        Column {
            // The image is cropped to a square the width of the card.
            ProductImage(
                product,
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f),
                RectangleShape,
                ContentScale.Crop
            )
            Column(
                modifier = Modifier.padding(horizontal = 9.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // minLines equals maxLines, so a one-line title still reserves two lines and cards
                // in a grid row keep aligned heights.
                Text(
                    product.displayName,
                    color = StoreAmazon.Ink,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    maxLines = 2,
                    minLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                AmazonRatingStars(product.rating, product.reviewCount, size = 12.dp)
                // The deal strip is rendered only when the product has a lightning deal.
                product.lightningDeal?.let { deal ->
                    LightningDealStrip(deal, inCard = true)
                }
                AmazonPrice(product.price, currency, fontSize = 17.sp)
                // Unavailable products stay tappable and show their price, with a note added below
                // it.
                if (!product.available) {
                    Text("غير متوفر حاليًا", color = StoreAmazon.OutOfStock, fontSize = 10.5.sp)
                }
            }
        }
    }
}

/**
 * One "Explore products" round, purely client-side over the loaded
 * catalog, excluding the current product. Round 0 puts the same category
 * first, then available, higher demand and higher rating; round 1 ranks
 * available first, then the largest discount and the most reviews. Later
 * rounds use a deterministic order seeded by the round number.
 */
fun exploreRound(current: StoreProduct, all: List<StoreProduct>, round: Int): List<StoreProduct> {
    // Products are excluded by code, so any entry sharing the current code is dropped; an empty
    // catalog gives an empty list.
    val pool = all.filter { it.code != current.code }
    return when (round) {
        // Descending booleans put true first: same category (case-insensitive), then available,
        // then higher demandScore, then higher rating.
        0 -> pool.sortedWith(
            compareByDescending<StoreProduct> { it.category.equals(current.category, ignoreCase = true) }
                .thenByDescending { it.available }
                .thenByDescending { it.demandScore }
                .thenByDescending { it.rating },
        )
        // The discount is compareAtPrice minus price, so a product with no higher compare price
        // scores zero or below and sinks after discounted ones.
        1 -> pool.sortedWith(
            compareByDescending<StoreProduct> { it.available }
                .thenByDescending { it.compareAtPrice - it.price }
                .thenByDescending { it.reviewCount },
        )
        else -> pool.sortedBy { (it.code.hashCode() xor (round * 7919)) and 0x7fffffff }
    }
}
