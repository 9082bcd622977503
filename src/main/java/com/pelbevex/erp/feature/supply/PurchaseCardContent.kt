/*
 * Renders one purchase-plan row as a card body: a header with an optional selection checkbox, the
 * product name and a status pill, then two rows of figures, status-specific advice and, for
 * managers, a purchase-quantity editor. All figures are read from the PlanRow. Selection state
 * lives in the shared chosen map and cover state, and the typed text in the text state, so changes
 * made here are visible to whatever holds the same state objects.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.feature.purchases.PurchaseFigure
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import com.pelbevex.erp.feature.purchases.purchaseSand

import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Implements the composable ColumnScope function type, so an instance can be passed wherever a
 * column content lambda is expected. qty is fixed at construction, while leadDays is read as state
 * on every recomposition.
 */
internal class PurchaseCardContent(
    private val row: PlanRow,
    private val canManage: Boolean,
    private val qty: Double,
    private val cover: MutableState<Int>,
    private val chosen: SnapshotStateMap<String, Double>,
    private val leadDays: MutableState<Int>,
    private val text: MutableState<String>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(colScope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A row with no positive daily average gets no checkbox, so it cannot be selected
            // here. The box shows as checked whenever the passed-in qty is above zero.
            if (canManage && row.avgDaily > 0) {
                // The toggle callback is remembered with row and cover as keys, so it is rebuilt
                // only when one of those changes.
                Checkbox(checked = qty > 0, onCheckedChange = remember(row, cover) { ChosenToggle(chosen, row, cover) })
            }
            Column(Modifier.weight(1f)) {
                Text(pLabel(row.product), fontWeight = FontWeight.SemiBold, color = purchaseInk, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    listOf(row.product.code, row.supplierName.ifBlank { "لا مورد سابق" }).joinToString(" • "),
                    fontSize = 11.5.sp,
                    color = purchaseMuted,
                    maxLines = 1
                )
            }
            // Known statuses map to fixed colours, and any other status falls back to the sand
            // colour.
            Surface(color = when (row.status) {
                "نفد" -> MaterialTheme.colorScheme.error
                "اشترِ الآن" -> MaterialTheme.colorScheme.error
                "قريبًا" -> purchaseInk
                "كافٍ" -> linkGood
                else -> purchaseSand
            }, shape = RoundedCornerShape(50)) {
                StatusSurfaceContent(row)
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PurchaseFigure("الموجود", lNum(row.product.quantity), Modifier.weight(1f))
            PurchaseFigure("في الطلب", lNum(row.onOrder), Modifier.weight(1f))
            // Locale.US keeps the decimal point and digits in ASCII whatever the device locale is.
            PurchaseFigure("يوميًا", "%.2f".format(Locale.US, row.avgDaily), Modifier.weight(1f))
            // The reorder point is rounded up, so 14.2 shows as 15.
            PurchaseFigure("نقطة الطلب", lNum(ceil(row.reorderPoint)), Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // This local String shadows the cover state field inside this Row. A daysCover of 12.7
            // shows as 12 days, and an infinite value shows a dash.
            val cover = if (row.daysCover.isInfinite()) "—" else "${lNum(floor(row.daysCover))} يوم"
            PurchaseFigure(
                "يكفي",
                cover,
                Modifier.weight(1f),
                color = if (!row.daysCover.isInfinite() && row.daysCover < leadDays.value) MaterialTheme.colorScheme.error else null
            )
            // Today plus the floored cover, in ISO format with the year cut off by substring(5),
            // so only month and day remain.
            PurchaseFigure("ينفد في", if (row.daysCover.isInfinite() || row.avgDaily <= 0) "—" else LocalDate.now().plusDays(floor(row.daysCover).toLong()).toString().substring(5), Modifier.weight(1f))
            // A trend of 0.153 shows an up arrow with 15% in green, and -0.05 shows a down arrow
            // with 5% in the default colour. A trend of exactly zero still gets the up arrow.
            PurchaseFigure(
                "الاتجاه",
                if (row.avgDaily <= 0) "—" else "${if (row.trend >= 0) "▲ " else "▼ "}${"%.0f".format(Locale.US, abs(row.trend) * 100)}%",
                Modifier.weight(1f),
                color = if (row.trend > 0.10) linkGood else if (row.trend < -0.10) MaterialTheme.colorScheme.error else null
            )
            PurchaseFigure("التكلفة", pMoney(row.unitCost), Modifier.weight(1f))
        }

        // Only the first ten characters of lastMove are shown, and a blank value is replaced by
        // the fallback phrase. The stated value is quantity times cost.
        if (row.status == "راكد") Text(
            "لم يتحرك منذ ${row.lastMove.take(10).ifBlank { "مدة طويلة" }} — قيمته ${pMoney(row.product.quantity * row.product.cost)}. فكّر في عرض أو تخفيض أو تحويله لفرع يبيعه.",
            color = purchaseMuted,
            fontSize = 12.sp
        )
        if (row.status == "زائد") Text(
            "الموجود أكثر من ضعف المستهدف (${lNum(ceil(row.target))}) — أوقف الشراء مؤقتًا.",
            color = purchaseMuted,
            fontSize = 12.sp
        )

        if (canManage && qty > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("كمية الشراء", Modifier.weight(1f), fontSize = 12.5.sp, color = purchaseInk)
                Surface(color = purchasePage, shape = RoundedCornerShape(10.dp)) {
                    CoverEditor(text, row, chosen)
                }
                // The line total is unitCost times qty, so 2.5 times 40 gives 100.
                Text("  ${row.product.unit} • ${pMoney(row.unitCost * qty)}", fontSize = 12.sp, color = purchaseMuted)
            }
        }
    }
}

private val linkGood = Color(0xFF15803D)

private fun pLabel(product: Product): String = product.arabicName.ifBlank { product.englishName.ifBlank { product.code } }

private fun lNum(v: Double): String = unitNum(v)

/** Ticking a row puts its suggestion (or, with none, the chosen days of cover) in the order; unticking takes it out. */
private class ChosenToggle(private val chosen: SnapshotStateMap<String, Double>, private val row: PlanRow, private val cover: MutableState<Int>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        if (checked) chosen[row.product.code] = ceil(row.suggested.takeIf { it > 0 } ?: (row.avgDaily * cover.value)).coerceAtLeast(1.0)
        else chosen.remove(row.product.code)
    }
}

@Composable
private fun StatusSurfaceContent(row: PlanRow) {
    val light = row.status == PlanStatus.OUT || row.status == PlanStatus.NOW || row.status == PlanStatus.SOON || row.status == PlanStatus.OK
    Text(row.status, Modifier.padding(horizontal = 10.dp, vertical = 3.dp), color = if (light) Color.White else purchaseInk, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
}

/** The typed purchase quantity; a number replaces the chosen quantity, other text is kept until it parses. */
@Composable
private fun CoverEditor(text: MutableState<String>, row: PlanRow, chosen: SnapshotStateMap<String, Double>) {
    BasicTextField(
        value = text.value,
        onValueChange = { value -> text.value = value; unitParse(value)?.takeIf { it > 0 }?.let { chosen[row.product.code] = it } },
        modifier = Modifier.width(72.dp).padding(horizontal = 8.dp, vertical = 6.dp),
        singleLine = true,
        textStyle = TextStyle(color = purchaseInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}
