/*
 * Renders the body of one supplier quote card inside the caller's column. The body has a header
 * row with the supplier's avatar, name, trust pill and status chip. Below it come either the
 * quote's figures and terms or a notice when the viewer may not see them, followed by action
 * buttons for the request owner. All data comes in through the constructor and the class keeps no
 * state of its own. Click handlers are built as ShortlistAction and QuoteAction objects and
 * remembered with their inputs as keys, so recomposition reuses them until those inputs change.
 */
package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.purchases.PurchaseAction
import com.pelbevex.erp.feature.purchases.PurchaseFigure
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

/**
 * canSee controls whether pricing details appear. mine and open together control whether actions
 * appear. total is supplied ready-made rather than computed here, and scores is looked up by the
 * quote's key.
 */
internal class PurchaseCardContent(
    private val canSee: Boolean,
    private val quote: SyncedRecord,
    private val mine: Boolean,
    private val quotes: List<SyncedRecord>,
    private val scores: Map<String, Int>,
    private val open: Boolean,
    private val company: SyncedRecord?,
    private val trust: TrustScore?,
    private val ranked: List<SyncedRecord>,
    private val total: Double,
    private val context: TradeContext,
    private val rfq: SyncedRecord,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TradeCompanyAvatar(company, 36.dp)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                // The same fixed fallback label is used both when company is null and when its
                // Name is blank.
                Text(
                    company?.get("Name")?.ifBlank { "مورد" } ?: "مورد",
                    color = purchaseInk,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    TradeTrustPill(trust, false)
                    // The badge appears only when this quote equals the first entry of ranked and
                    // there are competing quotes, so a single quote never gets it.
                    if (quote == ranked.first() && quotes.size > 1) {
                        StatusChip("الأفضل", navy = true)
                    }
                }
            }
            // The raw Status code is mapped to a label through these pairs, and the same raw code
            // is passed to goodness for the chip's second argument.
            StatusChip(
                choiceText(
                    listOf(
                        "submitted" to "مقدم",
                        "shortlisted" to "مختصرة",
                        "accepted" to "مقبول",
                        "rejected" to "مرفوض",
                        "withdrawn" to "مسحوب",
                    ),
                    quote.get("Status"),
                ),
                goodness(quote.get("Status")),
            )
        }
        // When canSee is false, every price, term, note and score is replaced by one notice line.
        if (canSee) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PurchaseFigure("سعر الوحدة", tradeMoney(quote.number("UnitPrice"), quote.get("Currency")), Modifier.weight(1f), accent = true)
                PurchaseFigure("الإجمالي", tradeMoney(total, quote.get("Currency")), Modifier.weight(1f))
                PurchaseFigure("التجهيز", "${quote.int("LeadDays")} يوم", Modifier.weight(1f))
            }
            // Incoterm, payment terms and the first ten characters of ValidUntil are joined with
            // bullets. Blank or null entries are dropped so no stray separators appear, and if all
            // three are blank the text is empty.
            Text(
                listOf(quote.get("Incoterm"), quote.get("PaymentTerms"), quote.get("ValidUntil").take(10).takeIf { it.isNotBlank() }?.let { "صالح حتى $it" })
                    .filter { !it.isNullOrBlank() }
                    .joinToString(" • "),
                color = purchaseMuted,
                fontSize = 11.5.sp,
            )
            if (quote.get("Notes").isNotBlank()) {
                Text(quote.get("Notes"), color = purchaseInk, fontSize = 12.5.sp)
            }
            // The score is shown only to the owner when there is more than one quote, and a quote
            // missing from scores displays 0.
            if (mine && quotes.size > 1) {
                Text(
                    "درجة العرض ${scores[quote.key] ?: 0}/100 (السعر 50، المدة 20، الثقة 30)",
                    color = tradeBlue,
                    fontSize = 11.sp,
                )
            }
        } else {
            Text("تفاصيل العروض يراها صاحب الطلب فقط.", color = purchaseMuted, fontSize = 11.5.sp)
        }
        // Actions appear only for the owner on an open request while the quote is submitted or
        // shortlisted. Accepted, rejected and withdrawn quotes get no buttons.
        if (mine && open && quote.get("Status") in setOf("submitted", "shortlisted")) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shortlisting is offered only for submitted quotes. For shortlisted ones the
                // accept button, also weighted 1f, takes the whole row.
                if (quote.get("Status") == "submitted") {
                    PurchaseAction(
                        "للقائمة المختصرة",
                        Icons.Default.PlaylistAdd,
                        Modifier.weight(1f),
                        onClick = remember(context, quote, rfq) { ShortlistAction(context, quote, rfq) },
                    )
                }
                // QuoteAction also receives the full quotes list and the company. Both are
                // remember keys, so a changed list or company rebuilds the handler.
                Button(
                    onClick = remember(quotes, quote, context, rfq, company) { QuoteAction(quotes, context, quote, rfq, company) },
                    modifier = Modifier.weight(1f).height(36.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.surface),
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) {
                    Text("قبول المورد", fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
