/*
 * Renders the totals block of a template paper as a row of two equal-width columns driven by the
 * template's settings and the document kind. The left column holds the amount-in-words lines, and
 * the right column holds either a statement's balances or an invoice-style subtotal, VAT and
 * total. Every amount is a fixed literal passed through money, so the figures never change with
 * real data. The closing row in each branch gets its accent background and white bold text from
 * the surrounding Pen receiver.
 */
package com.pelbevex.erp.feature.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.pelbevex.erp.data.model.DocumentTemplate

// Part of the template paper file. This part holds the totals block of the
// paper layout, laid out in two columns with the amounts and the due line.
// Members used here, declared in other parts of the file:
//   private val Muted: Color
//   fun money(v: Double): String
//   @Composable private fun Pen.T(text: String, size: Float, weight: FontWeight?, color: Color, align: Int, modifier: Modifier, lines: Int)
//   @Composable private fun Pen.Fact(label: String, value: String)

// ─── totals block ───────────────────────────────────────────────────────────

@Composable
private fun Pen.Totals(t: DocumentTemplate, info: DocInfo, english: Boolean) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Both columns take weight 1f, so each gets half the row even when the left one renders
        // nothing.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // The words line appears only when the template's "words" flag is set (default false)
            // and the kind is Items; otherwise this column stays empty but still reserves its
            // half.
            if (t.flag("words", false) && info.kind == DocKind.Items) {
                T("المبلغ كتابةً", 0.75f, color = Muted)
                T("فقط مئتان وثلاثون ريالاً لا غير",
                    0.85f, FontWeight.Medium)
            }
        }
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // The statement literals stay consistent: opening 0 plus debit 2050 minus credit 1500
            // gives the 550 balance shown below.
            if (info.kind == DocKind.Statement) {
                Fact("الرصيد الافتتاحي", money(0.0))
                Fact("إجمالي المدين", money(2050.0))
                Fact("إجمالي الدائن", money(1500.0))
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(u))
                        .background(accent).padding(u * 1.2f),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
                ) {
                    // Weight 1f pushes the amount to the far end of the accent row.
                    T("الرصيد المستحق", 0.9f, FontWeight.Bold, Color.White,
                        modifier = Modifier.weight(1f))
                    T("${money(550.0)} ر.س", 0.95f, FontWeight.Bold, Color.White)
                }
            } else {
                // With english set, each label carries an English suffix after the Arabic text.
                Fact(
                    if (english) "الإجمالي قبل الضريبة / Subtotal" else "الإجمالي قبل الضريبة",
                    money(200.0),
                )
                // The VAT line follows showVatDetails, and the total below uses the same check so
                // the figures agree.
                if (t.showVatDetails) {
                    Fact(
                        if (english) "ضريبة القيمة المضافة 15% / VAT" else "ضريبة القيمة المضافة 15%",
                        money(30.0),
                    )
                }
                Spacer(Modifier.height(u * 0.6f))
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(u))
                        .background(accent).padding(u * 1.2f),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
                ) {
                    T(
                        if (english) "الإجمالي / Total" else "الإجمالي المستحق",
                        0.9f, FontWeight.Bold, Color.White, modifier = Modifier.weight(1f),
                    )
                    // With VAT shown, 15% of 200 is 30, so 200 plus 30 gives 230; without it the
                    // total stays at the 200 subtotal.
                    T(
                        "${money(if (t.showVatDetails) 230.0 else 200.0)} ر.س",
                        0.95f, FontWeight.Bold, Color.White,
                    )
                }
            }
        }
    }
}
