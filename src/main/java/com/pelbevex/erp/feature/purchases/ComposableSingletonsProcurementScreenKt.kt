/*
 * Holds reusable composable lambdas for the procurement screen. Some are fixed icon and label
 * contents; three render one card each, for a QuantityRow, an indexed PurchaseCostLineAnalysis and
 * a PurchaseInvoice. Each card builds a PurchaseCard with a header Row, made of a title and
 * subtitle column plus a PurchaseStatusPill, followed by rows of PurchaseFigure cells that split
 * the width equally through weight(1f). All values are object properties, so each lambda is
 * created once and the same instance is reused wherever it is referenced. The lambdas keep no
 * state, and number formatting goes through pQty, pMoney and pPct.
 */
package com.pelbevex.erp.feature.purchases

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.data.PurchaseCostLineAnalysis
import com.pelbevex.erp.data.model.PurchaseInvoice

/**
 * Shared composable lambdas used by the procurement screen.
 */
object ComposableSingletonsOfProcurementScreen {

    /**
     * A non-null contentDescription gives this refresh icon an accessible label, unlike the
     * decorative icons below.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = "\u062a\u062d\u062f\u064a\u062b")
    }

    internal val importShipmentLabel: @Composable () -> Unit = {
        Text("\u0634\u062d\u0646\u0629 \u0627\u0633\u062a\u064a\u0631\u0627\u062f")
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    internal val addIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null)
    }

    /**
     * The RowScope receiver lets this label be used only where a slot places its children in a
     * row.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u0625\u0644\u063a\u0627\u0621", color = PurchaseInk)
    }

    /**
     * Card for one reorder row: a header with name, details and stock pill, then a highlighted
     * block with the suggested quantity and its value, then current stock limits and purchase
     * history.
     */
    internal val reorderCard: @Composable (QuantityRow) -> Unit = { r ->
        val p = r.product
        PurchaseCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        productName(p),
                        color = PurchaseInk,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Blank parts are dropped before joining, so missing fields leave no stray
                    // separators; a null supplier becomes blank first. For example, code "A1",
                    // unit "kg" and supplier null give "A1 • kg".
                    Text(
                        listOf(p.code, p.unit.ifBlank { "\u062d\u0628\u0629" }, p.supplier ?: "")
                            .filter { it.isNotBlank() }
                            .joinToString(" \u2022 "),
                        color = PurchaseMuted,
                        fontSize = 12.sp,
                        maxLines = 1
                    )
                }
                // Branches are checked in order, so zero or negative stock always shows the first
                // pill. Otherwise the second pill appears only when reorderLevel is positive and
                // quantity has reached it: quantity 5 with reorderLevel 5 shows it, while
                // reorderLevel 0 shows no pill at all.
                if (p.quantity <= 0.0) {
                    PurchaseStatusPill("\u0646\u0627\u0641\u062f")
                } else if (p.reorderLevel > 0.0 && p.quantity <= p.reorderLevel) {
                    PurchaseStatusPill("\u0639\u0646\u062f \u062d\u062f \u0627\u0644\u0637\u0644\u0628")
                }
            }
            // The sand-coloured surface sets apart the two figures that drive the purchase
            // decision.
            Surface(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = PurchaseSand
            ) {
                Row(
                    Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The unit uses the same blank fallback as the subtitle, so both places show
                    // the same unit text.
                    PurchaseFigure(
                        "\u0627\u0644\u0643\u0645\u064a\u0629 \u0627\u0644\u0645\u0642\u062a\u0631\u062d\u0629",
                        pQty(r.suggested) + " " + p.unit.ifBlank { "\u062d\u0628\u0629" },
                        Modifier.weight(1f),
                        true
                    )
                    PurchaseFigure(
                        "\u0642\u064a\u0645\u0629 \u0627\u0644\u0634\u0631\u0627\u0621",
                        pMoney(r.value),
                        Modifier.weight(1f),
                        true
                    )
                }
            }
            // Three equal-width columns hold available quantity, reorderLevel and maximumStock.
            Row(Modifier.fillMaxWidth()) {
                PurchaseFigure("\u0627\u0644\u0645\u062a\u0627\u062d", pQty(p.quantity), Modifier.weight(1f))
                PurchaseFigure("\u062d\u062f \u0627\u0644\u0637\u0644\u0628", pQty(p.reorderLevel), Modifier.weight(1f))
                PurchaseFigure(
                    "\u0627\u0644\u062d\u062f \u0627\u0644\u0623\u0639\u0644\u0649",
                    pQty(p.maximumStock),
                    Modifier.weight(1f)
                )
            }
            // The second figure row shows netPurchased, returned and weightedCost, with only the
            // cost formatted as money.
            Row(Modifier.fillMaxWidth()) {
                PurchaseFigure(
                    "\u0635\u0627\u0641\u064a \u0627\u0644\u0634\u0631\u0627\u0621",
                    pQty(r.netPurchased),
                    Modifier.weight(1f)
                )
                PurchaseFigure("\u0645\u0631\u062f\u0648\u062f", pQty(r.returned), Modifier.weight(1f))
                PurchaseFigure(
                    "\u0645\u062a\u0648\u0633\u0637 \u0627\u0644\u062a\u0643\u0644\u0641\u0629",
                    pMoney(r.weightedCost),
                    Modifier.weight(1f)
                )
            }
        }
    }

    /**
     * The 6dp spacer keeps the camera icon from touching its label.
     */
    internal val openCameraContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PhotoCamera, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text("\u0641\u062a\u062d \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627")
    }

    /**
     * This gallery button content uses the same icon, spacer and text layout as the camera content
     * above.
     */
    internal val pickImageContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PhotoLibrary, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text("\u0627\u062e\u062a\u064a\u0627\u0631 \u0635\u0648\u0631\u0629 \u0645\u0646 \u0627\u0644\u062c\u0647\u0627\u0632")
    }

    /**
     * The Int in the pair is ignored during destructuring; only the analysis r is displayed. A
     * blank productName falls back to productCode.
     */
    internal val costLineCard: @Composable (Pair<Int, PurchaseCostLineAnalysis>) -> Unit = { (_, r) ->
        PurchaseCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        r.productName.ifBlank { r.productCode },
                        color = PurchaseInk,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // A blank supplierName is shown as an em dash, so the invoice number is never
                    // followed by an empty slot.
                    Text(
                        r.invoiceNo + " \u2022 " + r.supplierName.ifBlank { "\u2014" },
                        color = PurchaseMuted,
                        fontSize = 12.sp,
                        maxLines = 1
                    )
                }
                // The pill shows the line's quantity followed by a fixed unit word.
                PurchaseStatusPill(pQty(r.quantity) + " \u0648\u062d\u062f\u0629")
            }
            // Base cost and allocated expenses sit above the divider, and the landed totals appear
            // below it.
            Row(Modifier.fillMaxWidth()) {
                PurchaseFigure(
                    "\u0642\u064a\u0645\u0629 \u0627\u0644\u0623\u0635\u0646\u0627\u0641",
                    pMoney(r.baseCost),
                    Modifier.weight(1f)
                )
                PurchaseFigure(
                    "\u0627\u0644\u0645\u0635\u0631\u0648\u0641 \u0627\u0644\u0645\u062d\u0645\u0651\u0644",
                    pMoney(r.allocatedExpenses),
                    Modifier.weight(1f)
                )
            }
            HorizontalDivider(thickness = 0.5.dp, color = PurchaseHairline)
            Row(Modifier.fillMaxWidth()) {
                // Both landed figures pass the extra true flag, matching the suggested-quantity
                // figures in the reorder card.
                PurchaseFigure(
                    "\u0627\u0644\u062a\u0643\u0644\u0641\u0629 \u0627\u0644\u0645\u062d\u0645\u0651\u0644\u0629",
                    pMoney(r.landedCost),
                    Modifier.weight(1f),
                    true
                )
                PurchaseFigure(
                    "\u062a\u0643\u0644\u0641\u0629 \u0627\u0644\u0648\u062d\u062f\u0629",
                    pMoney(r.landedUnitCost),
                    Modifier.weight(1f),
                    true
                )
            }
        }
    }

    /**
     * Card for one invoice. The expense rate guards against a subtotal of zero or below by
     * returning 0.0 instead of dividing. For example, expenses 50 on a subtotal of 1000 give 0.05,
     * which pPct formats for the pill.
     */
    internal val invoiceCard: @Composable (PurchaseInvoice) -> Unit = { inv ->
        // Share of expenses relative to the invoice subtotal
        val rate = if (inv.subtotal <= 0.0) 0.0 else inv.expensesTotal / inv.subtotal
        PurchaseCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The title falls back from supplierName to supplierCode, and then to a fixed
                    // label when both are blank.
                    Text(
                        inv.supplierName.ifBlank {
                            inv.supplierCode.ifBlank { "\u0645\u0648\u0631\u062f \u063a\u064a\u0631 \u0645\u062d\u062f\u062f" }
                        },
                        color = PurchaseInk,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // take(10) keeps at most the first ten characters of invoiceDate, so a longer
                    // date-time string is cut to its leading part and a shorter one passes
                    // unchanged.
                    Text(
                        inv.invoiceNo + " \u2022 " + inv.invoiceDate.take(10),
                        color = PurchaseMuted,
                        fontSize = 12.sp,
                        maxLines = 1
                    )
                }
                PurchaseStatusPill(pPct(rate))
            }
            Row(Modifier.fillMaxWidth()) {
                PurchaseFigure(
                    "\u0642\u064a\u0645\u0629 \u0627\u0644\u0623\u0635\u0646\u0627\u0641",
                    pMoney(inv.subtotal),
                    Modifier.weight(1f)
                )
                PurchaseFigure(
                    "\u0627\u0644\u0645\u0635\u0631\u0648\u0641\u0627\u062a",
                    pMoney(inv.expensesTotal),
                    Modifier.weight(1f),
                    true
                )
                // The total after expenses is computed here rather than read from the invoice: a
                // subtotal of 1000 plus expenses of 50 shows 1050.
                PurchaseFigure(
                    "\u0628\u0639\u062f \u0627\u0644\u0645\u0635\u0631\u0648\u0641\u0627\u062a",
                    pMoney(inv.subtotal + inv.expensesTotal),
                    Modifier.weight(1f),
                    true
                )
            }
        }
    }
}
