/*
 * Formats and parses quantities and amounts for stock vouchers, accepting Arabic-Indic and Persian
 * digits, and fills a voucher line's unit cost and sale price automatically unless the user has
 * marked them manual. autoCost falls back from the product's own cost to the newest
 * purchase-invoice line for the same code, and effectiveLine applies autoCost and autoPrice
 * according to each line's manual flags. AutoAmount shows such an amount either as a tappable
 * read-only card or as an editable field, and its callbacks let the caller flip the manual flag
 * and keep the raw typed text.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.StockVoucherLine
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.products.productPriceBeforeTax
import com.pelbevex.erp.feature.purchases.purchasePage
import com.pelbevex.erp.ui.theme.toned
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * Green accent for the edit hint on the read-only amount card.
 */
private val voucherGain @Composable get() = toned(0xFF15803D)

/** Qty formatter showing up to 3 decimals, trimming trailing zeros. */
fun vNum(v: Double): String =
    if (kotlin.math.abs(v - kotlin.math.round(v)) < 1e-9) java.lang.String.format(Locale.US, "%,d", kotlin.math.round(v).toLong())
    else BigDecimal(v).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/** Parse a qty accepting Arabic/Persian digits and comma decimals (data stays ASCII). */
fun vParse(raw: String): Double? = raw.trim().map { c ->
    when {
        c in '\u0660'..'\u0669' -> ('0' + (c - '\u0660'))
        c in '\u06F0'..'\u06F9' -> ('0' + (c - '\u06F0'))
        // Both separators become '.', so "1,5" parses as 1.5 and every comma is read as a decimal
        // point.
        c == '\u066B' || c == ',' -> '.'
        else -> c
    }
}.joinToString("").toDoubleOrNull()

/**
 * Same digit mapping as vParse, but separators are kept and text is returned, not a number.
 */
private fun asciiCode(raw: String): String = raw.trim().map { c ->
    when {
        c in '\u0660'..'\u0669' -> ('0' + (c - '\u0660'))
        c in '\u06F0'..'\u06F9' -> ('0' + (c - '\u06F0'))
        else -> c
    }
}.joinToString("")

/**
 * Blank names fall through from Arabic to English to the product code.
 */
fun pName(p: Product) = p.arabicName.ifBlank { p.englishName.ifBlank { p.code } }

/** Best unit cost: product default, else the latest purchase cost. */
fun autoCost(p: Product?, snapshot: NativeErpSnapshot): Double {
    // A missing product yields 0.0 rather than a lookup.
    if (p == null) return 0.0
    // Only a positive product cost wins, so a zero cost falls through to purchase history.
    if (p.cost > 0) return p.cost
    // Invoices are sorted newest first, so the first line with the same code (case ignored) and a
    // positive cost is the latest one. The result is 0.0 when no such line exists.
    return snapshot.purchaseInvoices.sortedByDescending { it.invoiceDate }
        .flatMap { it.lines }
        .firstOrNull { it.productCode.equals(p.code, true) && it.unitCost > 0 }?.unitCost ?: 0.0
}

fun autoPrice(p: Product?): Double = if (p == null) 0.0 else productPriceBeforeTax(p)

/**
 * Each field is recomputed only when it is not manual and a product is known; otherwise the stored
 * value stays.
 */
private fun effectiveLine(l: StockVoucherLine, p: Product?, snapshot: NativeErpSnapshot): StockVoucherLine =
    l.copy(
        unitCost = if (!l.costManual && p != null) autoCost(p, snapshot) else l.unitCost,
        salePrice = if (!l.priceManual && p != null) autoPrice(p) else l.salePrice,
    )

/** Two-decimal amount text. */
fun money2(v: Double) = java.lang.String.format(Locale.US, "%.2f", v)

/**
 * An amount shown read-only until tapped (onEdit); in manual mode it is an
 * editable field whose trailing button restores the automatic value.
 */
@Composable
fun AutoAmount(
    label: String, value: Double, manual: Boolean, text: String?,
    enabled: Boolean, onEdit: () -> Unit, onText: (String) -> Unit, onAuto: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // In manual mode the caller's raw text wins. Without it, a value of zero or less shows as
    // blank rather than "0.00".
    if (manual) {
        OutlinedTextField(
            value = text ?: if (value > 0) money2(value) else "",
            onValueChange = { raw ->
                onText(raw.filter { it.isDigit() || it == '.' || it == '\u066B' }.take(12))
            },
            label = { Text("$label (يدوي)", maxLines = 1) },
            singleLine = true,
            trailingIcon = { IconButton(onClick = onAuto) { Icon(Icons.Default.Refresh, contentDescription = null) } },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            shape = RoundedCornerShape(12.dp),
            modifier = modifier,
        )
    } else {
        // Tapping the card calls onEdit, and a disabled card ignores taps.
        Surface(
            modifier = modifier,
            shape = RoundedCornerShape(12.dp),
            color = purchasePage,
            onClick = onEdit, enabled = enabled,
        ) {
            androidx.compose.foundation.layout.Row(
                Modifier.padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold)
                    Text(money2(value), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.ExtraBold)
                }
                Text("تعديل", style = MaterialTheme.typography.labelMedium, color = voucherGain, fontWeight = FontWeight.Bold)
            }
        }
    }
}
