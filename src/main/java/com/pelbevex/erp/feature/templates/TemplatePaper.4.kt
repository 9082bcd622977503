/*
 * Building blocks for drawing a document template as a scaled paper preview. Text is sized from
 * the Pen scale, and selectable part frames highlight themselves and report taps. Company identity
 * lines are read from the composition, with built-in fallbacks when the brand is absent or blank.
 */
package com.pelbevex.erp.feature.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// نص بحجم نسبي إلى وحدة القلم Pen.
@Composable
private fun Pen.T(
    text: String,
    size: Float = 1f,
    weight: FontWeight = FontWeight.Normal,
    color: Color = Color(0xFF1C1E21),
    align: TextAlign = TextAlign.Start,
    modifier: Modifier = Modifier,
    lines: Int = Int.MAX_VALUE,
) {
    val density = LocalDensity.current
    // The font size is the product u × base × size, converted to sp through the current density,
    // so text follows the same scale as the rest of the paper; for example, size 1.5 gives one and
    // a half times the base size.
    val fontSize = with(density) { (u * base * size).toSp() }
    // Line height is 1.35 times the scaled font. Text cut off by the line limit ends with an
    // ellipsis, and the default limit of Int.MAX_VALUE means lines are never cut.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = weight,
        textAlign = align,
        lineHeight = fontSize * 1.35f,
        overflow = TextOverflow.Ellipsis,
        maxLines = lines,
    )
}

// إطار جزء قابل للتحديد، يُبرز عند اختياره.
@Composable
private fun PartBox(
    part: String,
    selected: String,
    onPart: ((String) -> Unit)?,
    u: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The highlight applies only when the selected key equals this part exactly.
    val on = selected == part
    val interaction = remember { MutableInteractionSource() }
    // Padding comes last in the modifier chain, so the border, the tint and the tap area all
    // enclose the padded content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (on) {
                    // Border width scales with u but never goes below 1.dp. The background is a
                    // translucent tint of the same blue, with matching rounded corners.
                    Modifier
                        .border(maxOf(1.dp, u * 0.3f), Color(0xFF1D5FA8), RoundedCornerShape(u))
                        .background(Color(0x101D5FA8), RoundedCornerShape(u))
                } else {
                    Modifier
                },
            )
            .then(
                if (onPart != null) {
                    // The lambda is remembered with part and onPart as keys, so the click handler
                    // stays stable across recompositions. A null indication shows no ripple, and a
                    // null onPart leaves the box not clickable.
                    val cb = remember(part, onPart) { { onPart.invoke(part) } }
                    Modifier.clickable(interactionSource = interaction, indication = null, onClick = cb)
                } else {
                    Modifier
                },
            )
            .padding(u * 0.8f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

// ── الهوية الفعلية من سجل الشركة مع قيم احتياطية ────────────────────────
@Composable
private fun brandAddress(): String {
    val b = LocalCompanyBrand.current
    // Only non-blank address and phone values are joined, with a bullet between them; a blank
    // address and phone "X" gives "X". A missing brand, or both values blank, falls back to the
    // placeholder.
    return (b?.let { listOf(it.address, it.phone).filter { v -> v.isNotBlank() }.joinToString(" • ") } ?: "")
        .ifBlank { "الرياض، حي العليا • 0112345678" }
}

@Composable
private fun brandTax(): String {
    val b = LocalCompanyBrand.current
    // The placeholder is used when the brand is missing or its tax number is null or blank. The
    // label prefix is always included.
    return "الرقم الضريبي ${(b?.taxNumber ?: "").ifBlank { "310123456700003" }}"
}
