/*
 * Renders one ledger account as a card: a header with the closing balance, an opening-balance row,
 * one row per ledger line carrying a running balance, then period totals and a closing row. The
 * running balance is rebuilt locally from summary.openingBalance by adding each line's debit minus
 * credit, so lines must arrive in posting order. The header, totals and closing figures come
 * straight from summary and are not reconciled with that running total. Each line's journal
 * metadata is found by its trimmed, lowercased entry number.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.LedgerLine
import com.pelbevex.erp.feature.common.money
import com.pelbevex.erp.feature.purchases.purchaseHairline
import com.pelbevex.erp.feature.purchases.purchaseMuted
import java.time.LocalDate

/**
 * محتوى بطاقة الحساب: عنوان + رصيد ختامي، ثم رصيد أول المدة ولكل قيد (البيان،
 * التاريخ ورقم القيد، مدين/دائن) الرصيد الجاري، ثم مجموع الحركة ورصيد آخر المدة.
 * يصبح القيد قابلاً للنقر (onEntry) عندما يوجد له قيد مطابق في journalMeta.
 */
@Composable
internal fun LedgerAccountCardContent(
    fromDate: LocalDate,
    toDate: LocalDate,
    summary: LedgerAccountSummary,
    lines: List<LedgerLine>,
    journalMeta: Map<String, JournalEntry>,
    onEntry: (JournalEntry) -> Unit,
) {
    // Pre-period balance = the running figure right before the first line.
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title column all leftover width, so the balance text keeps its
            // natural size and a long account name ellipsizes on one line instead.
            Column(Modifier.weight(1f)) {
                Text(
                    "${summary.accountCode} — ${summary.accountName}",
                    fontWeight = FontWeight.Bold, fontSize = 15.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // A zero entryCount shows the no-movement text; any other count is printed with
                // the entry word.
                Text(
                    if (summary.entryCount == 0) "لا حركة في الفترة"
                    else "${summary.entryCount} قيد في الفترة",
                    color = purchaseMuted,
                    fontSize = 12.sp,
                )
            }
            Text(
                sided(summary.closingBalance),
                fontWeight = FontWeight.ExtraBold, fontSize = 14.5.sp,
                color = sideColor(summary.closingBalance),
            )
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = purchaseHairline)

        // The opening row is dated the day before fromDate; a period starting on the 1st shows the
        // last day of the previous month. It has no debit or credit.
        LedgerLineRow(
            label = "رصيد أول المدة",
            sub = formatLedgerDate(fromDate.minusDays(1)),
            debit = null, credit = null,
            balance = summary.openingBalance, emphasis = true,
        )
        // Example: opening 100, then a line with debit 30 shows 130, then a line with credit 50
        // shows 80.
        var running = summary.openingBalance
        lines.forEach { line ->
            running += line.debit - line.credit
            // القيد المطابق في journalMeta (بالمفتاح المنسّق) يكمل البيان الفارغ ويُفتح بالنقر.
            val entry = journalMeta[line.entryNo.trim().lowercase()]
            // The label falls back in order: the line's own description, then the matched entry's
            // description, then "قيد" plus the raw, unnormalised entryNo.
            val desc = line.description.ifBlank { entry?.description ?: "" }
            // Blank parts are dropped from sub so no dangling separator appears. With no matching
            // entry, onClick is null. remember keyed on onEntry and the entry keeps the same click
            // lambda across recompositions.
            LedgerLineRow(
                label = desc.ifBlank { "قيد ${line.entryNo}" },
                sub = listOf(formatLedgerDate(parseLedgerDate(line.entryDate)), line.entryNo)
                    .filter { it.isNotBlank() }
                    .joinToString(" • "),
                debit = line.debit, credit = line.credit,
                balance = running, emphasis = false,
                onClick = entry?.let { en -> remember(onEntry, en) { { onEntry(en) } } },
            )
        }
        // Totals use summary.debit and summary.credit rather than sums over the lines.
        HorizontalDivider(Modifier.padding(vertical = 6.dp), color = purchaseHairline)
        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("مجموع الحركة", modifier = Modifier.weight(1f), color = purchaseMuted, fontSize = 12.5.sp)
            Text("مدين ${money(summary.debit)}", color = InColor, fontSize = 12.5.sp)
            Spacer(Modifier.width(12.dp))
            Text("دائن ${money(summary.credit)}", color = OutColor, fontSize = 12.5.sp)
        }
        Row(Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The closing row is dated toDate itself, while the opening row uses the day before
            // fromDate.
            Text(
                "رصيد آخر المدة • ${formatLedgerDate(toDate)}",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold, fontSize = 13.5.sp,
            )
            Text(
                sided(summary.closingBalance),
                fontWeight = FontWeight.Bold, fontSize = 13.5.sp,
                color = sideColor(summary.closingBalance),
            )
        }
    }
}
