/*
 * Renders one row of choices per variant axis of a product and reports taps through a callback,
 * never changing the selection itself. ProductVariantPicker walks the axes in order and pairs each
 * axis index with the same slot in the caller's selection list. For every value it asks the
 * variants model whether that value is available given the whole current selection. Each value
 * becomes either a round color swatch or a bordered text box, and both helpers are stateless and
 * draw only from the flags they are handed. Because onSelect reports the axis by position, the
 * caller must keep selection in the same order as variants.axes.
 */
package com.pelbevex.storefront.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.storefront.model.StoreVariants

import java.text.DecimalFormat

/**
 * Option picker for the storefront. It is fully controlled: selection lives in the caller and
 * every cell renders from the caller-supplied `selection`.
 *
 *  - Color axes render swatches, colored by their hex, with the name as the click label.
 *  - Other axes render text option boxes, with a price when a single-axis combination
 *    carries a different price than the base product.
 *  - Unavailable options stay visible but dimmed and struck through.
 */
@Composable
fun ProductVariantPicker(
    variants: StoreVariants,
    selection: List<String?>,
    basePrice: Double,
    currency: String,
    highlightMissing: Boolean,
    onSelect: (axis: Int, value: String) -> Unit,
) {
    // Formats prices with grouping and up to two decimals, dropping trailing zeros, so 1234.5
    // becomes "1,234.5" and 1200.0 becomes "1,200".
    val money = DecimalFormat("#,##0.##")
    Surface(modifier = Modifier.fillMaxWidth(), color = Color.White) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // axisIndex links the slot read from selection, the axis passed to valueAvailable and
            // the axis reported to onSelect. A selection list shorter than the axes yields null
            // for the missing slots, so those axes show the prompt instead of failing.
            variants.axes.forEachIndexed { axisIndex, axis ->
                val chosen = selection.getOrNull(axisIndex)
                // Axis label, with the selected value named beside it.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(axis.name + ":", color = StoreAmazon.Muted, fontSize = 14.sp)
                    // With no value chosen, the prompt text is shown. It takes the out-of-stock
                    // color only when highlightMissing is set, so the caller decides when unfilled
                    // axes are flagged.
                    Text(
                        text = chosen ?: "اختر ${axis.name}",
                        color = if (chosen == null && highlightMissing) {
                            StoreAmazon.OutOfStock
                        } else {
                            StoreAmazon.Ink
                        },
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Each axis scrolls sideways on its own, so a long list of values never wraps or
                // squeezes the other axes.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (value in axis.values) {
                        val selected = value == chosen
                        // valueAvailable receives the whole selection, not only this axis's slot,
                        // and it is asked again for every cell on each recomposition.
                        val inStock = variants.valueAvailable(axisIndex, value, selection)
                        // A swatch is used only when the axis is a color axis and its colors map
                        // has an entry for this value. A color value without a hex falls through
                        // to a plain text box.
                        val swatch = if (axis.isColor()) axis.colors[value] else null
                        if (swatch != null) {
                            ColorSwatch(
                                hex = swatch,
                                name = value,
                                selected = selected,
                                inStock = inStock,
                                onClick = { onSelect(axisIndex, value) },
                            )
                        } else {
                            // Price only on a single-axis product, where this cell
                            // prices exactly one complete combination.
                            val price = variants.takeIf { it.axes.size == 1 }
                                ?.items
                                ?.firstOrNull { it.values.firstOrNull() == value }
                                ?.price
                                ?.takeIf { it != basePrice }
                                ?.let { "${money.format(it)} $currency" }
                            // Out-of-stock values still get a working onClick, and only their look
                            // changes, so the caller decides what picking one means.
                            ValueBox(
                                value = value,
                                priceText = price,
                                selected = selected,
                                inStock = inStock,
                                onClick = { onSelect(axisIndex, value) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a circular color choice: a 44dp tappable ring with a 4dp inset that holds a 34dp fill,
 * leaving a 1dp gap between fill and border, with the name printed underneath.
 */
@Composable
private fun ColorSwatch(
    hex: String,
    name: String,
    selected: Boolean,
    inStock: Boolean,
    onClick: () -> Unit,
) {
    // parseColor throws on text it cannot parse, and runCatching turns that into a light-gray
    // fill, so one bad hex cannot break the picker.
    val fill = runCatching { Color(android.graphics.Color.parseColor(hex)) }
        .getOrDefault(Color.LightGray)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The selection border and click target sit on the outer box, so the thick selected ring
        // surrounds the padded fill. onClickLabel gives accessibility services the value name for
        // the click action.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .border(
                    width = if (selected) 2.5.dp else 1.dp,
                    color = if (selected) StoreAmazon.Link else StoreAmazon.Hairline,
                    shape = CircleShape,
                )
                .clickable(
                    role = Role.RadioButton,
                    onClickLabel = name,
                    onClick = onClick,
                )
                .padding(4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Only the inner fill fades to 35% when out of stock, so the outer ring keeps full
            // strength and a selected but unavailable color still reads as selected.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .alpha(if (inStock) 1f else 0.35f)
                    .clip(CircleShape)
                    .background(fill)
                    // Faint ring around the swatch.
                    .border(1.dp, Color.Black.copy(alpha = 0.12f), CircleShape),
            )
        }
        // The name is capped at 64dp and one line, so a long name cannot widen the swatch column
        // much.
        Text(
            text = name,
            color = if (inStock) StoreAmazon.Ink else StoreAmazon.Muted,
            fontSize = 11.sp,
            textDecoration = if (inStock) null else TextDecoration.LineThrough,
            maxLines = 1,
            modifier = Modifier.widthIn(max = 64.dp),
        )
    }
}

/**
 * Draws a text choice cell that stacks the value, an optional price line and an out-of-stock line,
 * in that order.
 */
@Composable
private fun ValueBox(
    value: String,
    priceText: String?,
    selected: Boolean,
    inStock: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    // clip comes before clickable, so the press ripple stays inside the rounded corners. The 44dp
    // minimum height keeps the cell a usable touch target even when it shows only the value line.
    Surface(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .widthIn(min = 52.dp)
            .clip(shape)
            .clickable(role = Role.RadioButton, onClick = onClick),
        shape = shape,
        color = if (selected) StoreAmazon.Link.copy(alpha = 0.06f) else Color.White,
        border = BorderStroke(
            width = if (selected) 2.dp else 1.dp,
            color = if (selected) StoreAmazon.Link else StoreAmazon.Hairline,
        ),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The bold weight matches the thicker selected border, so selection is shown by more
            // than color alone.
            Text(
                text = value,
                color = if (inStock) StoreAmazon.Ink else StoreAmazon.Muted,
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                textDecoration = if (inStock) null else TextDecoration.LineThrough,
            )
            // priceText is null unless the picker found a price that differs from the base price,
            // so most cells show just the value.
            if (priceText != null) {
                Text(priceText, color = StoreAmazon.Muted, fontSize = 11.sp)
            }
            // The extra out-of-stock label adds a line, so unavailable boxes grow taller than
            // their neighbours, and the Row centers them vertically.
            if (!inStock) {
                Text("نفد", color = StoreAmazon.OutOfStock, fontSize = 10.5.sp)
            }
        }
    }
}
