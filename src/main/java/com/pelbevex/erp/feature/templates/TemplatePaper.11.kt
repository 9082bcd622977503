/*
 * Lays out a voucher body as one row: sample payment lines in a flexible leading column and a
 * bordered amount box on the trailing side.
 */
package com.pelbevex.erp.feature.templates

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.pelbevex.erp.data.model.DocumentTemplate

// Voucher details on the leading side, boxed amount on the trailing side.
@Composable
private fun Pen.VoucherBody(t: DocumentTemplate, info: DocInfo, english: Boolean, selected: String, onPart: (String) -> Unit) {
    // The whole body goes to PartBox under the single part key "table", along with the current
    // selection and its callback.
    PartBox("table", selected, onPart, u) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the detail column take all the width left over after the spacer and
            // the amount box, which sizes to its own content.
            Column(Modifier.weight(1f)) {
                // When english is true, info.party and info.partyEn are joined with a slash;
                // otherwise only info.party is shown.
                Line(if (english) "${info.party} / ${info.partyEn}" else info.party, "مؤسسة النخبة التجارية")
                // The words flag is read with true as its second argument; when set, the amount is
                // spelled out, otherwise it is shown as a figure with currency.
                Line("مبلغ وقدره", if (t.flag("words", true)) "فقط ألف وخمسمائة ريال لا غير" else "1,500.00 ر.س")
                Line("وذلك عن", "تسديد فاتورة INV-2026-1021")
                Line("طريقة الدفع", "تحويل بنكي — مصرف الراجحي")
            }
            Spacer(Modifier.width(u * 2f))
            // Clip and border use the same rounded shape, so the border follows the corners;
            // padding comes after them, so it sits inside the border.
            Column(
                Modifier.clip(RoundedCornerShape(u * 1.2f)).border(u * 0.4f, accent, RoundedCornerShape(u * 1.2f))
                    .padding(u * 2.5f, u * 1.6f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                T("المبلغ", 0.75f, color = Muted)
                // The figure is drawn in the accent colour, the same as the box border.
                T("1,500.00", 1.7f, FontWeight.Bold, color = accent)
                T("ريال سعودي", 0.7f, color = Muted)
            }
        }
    }
}
