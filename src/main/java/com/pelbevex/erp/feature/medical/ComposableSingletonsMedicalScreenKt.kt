/*
 * Holds fixed composable lambdas for the medical screen: two icon-plus-label button contents, an
 * empty-state text block, a single label, a lazy-list item that shows ComparisonTable, and the
 * comparison table body itself. Each lambda lives in a field of a singleton object, so the same
 * instance is reused on every recomposition instead of being rebuilt. The table lambda reads
 * MedicalCatalog.modalities and draws a header row, then one row and divider per modality, inside
 * a horizontally scrolling column. Colors come from the purchases feature's shared palette values.
 */
package com.pelbevex.erp.feature.medical

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.MedicalCatalog
import com.pelbevex.erp.feature.purchases.purchaseHairline
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchaseSand

internal object ComposableSingletonsOfMedicalScreen {
    /**
     * Row content of an icon, a 6dp gap and a label; the null contentDescription leaves the icon
     * out of accessibility, so only the text is announced.
     */
    internal val ecgButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.MonitorHeart, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text("\u062a\u062e\u0637\u064a\u0637 \u0627\u0644\u0642\u0644\u0628")
    }

    /**
     * Same icon, gap and label layout as the row content above, with the PDF icon.
     */
    internal val pdfReportButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PictureAsPdf, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text("\u062a\u0642\u0631\u064a\u0631 \u0627\u0644\u0641\u062d\u0635 PDF")
    }

    /**
     * Stacks a bold heading in purchaseInk over a smaller 12.5sp line in purchaseMuted.
     */
    internal val emptyStateContent: @Composable ColumnScope.() -> Unit = {
        Text(
            "\u0627\u0628\u062f\u0623 \u0628\u0642\u0633\u0645\u0643",
            color = purchaseInk,
            fontWeight = FontWeight.Bold
        )
        Text(
            "\u0633\u062c\u0651\u0644 \u0623\u062c\u0647\u0632\u0629 \u0627\u0644\u0642\u0633\u0645\u060c \u062b\u0645 \u0637\u0644\u0628\u0627\u062a \u0627\u0644\u0641\u062d\u0648\u0635 \u0644\u0644\u0645\u0631\u0636\u0649.",
            color = purchaseMuted,
            fontSize = 12.5.sp
        )
    }

    internal val allLabel: @Composable () -> Unit = {
        Text("\u0627\u0644\u0643\u0644")
    }

    /**
     * The LazyItemScope receiver lets this be passed as an item body in a lazy list; it only
     * delegates to ComparisonTable.
     */
    internal val comparisonTableItem: @Composable LazyItemScope.() -> Unit = {
        ComparisonTable()
    }

    /**
     * The title stays fixed while only the table below it scrolls sideways.
     */
    internal val comparisonTableContent: @Composable ColumnScope.() -> Unit = {
        Text(
            "\u062c\u062f\u0648\u0644 \u0627\u0644\u0645\u0642\u0627\u0631\u0646\u0629",
            color = purchaseInk,
            fontWeight = FontWeight.Bold
        )
        Column(Modifier.horizontalScroll(rememberScrollState())) {
            // One width per cell position, so a row may hold at most four cells or widths[index]
            // throws; the sum of 690dp is the scrollable content width.
            val widths = listOf(170.dp, 170.dp, 230.dp, 120.dp)

            // One table row; header rows and the first column are bold
            @Composable
            fun line(cells: List<String>, header: Boolean) {
                // then() adds the sand background only for header rows, and every row gets the
                // same 7dp vertical padding.
                Row(
                    Modifier
                        .then(if (header) Modifier.background(purchaseSand) else Modifier)
                        .padding(vertical = 7.dp)
                ) {
                    // maxLines = 3 caps the height of long cells, and the column widths keep cells
                    // aligned across rows.
                    cells.forEachIndexed { index, cell ->
                        Text(
                            cell,
                            Modifier.width(widths[index]).padding(horizontal = 6.dp),
                            color = purchaseInk,
                            fontSize = 12.5.sp,
                            fontWeight = if (header || index == 0) FontWeight.Bold else FontWeight.Normal,
                            maxLines = 3
                        )
                    }
                }
            }

            // The header row passes true, so all four cells are bold on a sand background.
            line(
                listOf(
                    "\u0627\u0644\u062c\u0647\u0627\u0632",
                    "\u0646\u0648\u0639 \u0627\u0644\u0637\u0627\u0642\u0629",
                    "\u0627\u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u0623\u0633\u0627\u0633\u064a",
                    "\u0627\u0644\u0625\u0634\u0639\u0627\u0639"
                ),
                true
            )
            // Rows follow catalog order, and each modality must list at least one use, since
            // first() throws on an empty list.
            MedicalCatalog.modalities.forEach { modality ->
                line(
                    listOf(
                        modality.name,
                        modality.energy,
                        modality.uses.first(),
                        if (modality.ionizing) {
                            // Keeps the text before the first space-and-bullet and appends " mSv",
                            // so "2 • chest" becomes "2 mSv"; without a bullet the whole dose
                            // string is kept.
                            modality.typicalDose.substringBefore(" \u2022") + " mSv"
                        } else {
                            "\u062e\u0627\u0644\u064d"
                        }
                    ),
                    false
                )
                // A hairline follows each data row only, never the header.
                HorizontalDivider(thickness = 0.5.dp, color = purchaseHairline)
            }
        }
    }
}

/** The modality comparison table in a card. */
@Composable
internal fun ComparisonTable() = PurchaseCard(content = ComposableSingletonsOfMedicalScreen.comparisonTableContent)
