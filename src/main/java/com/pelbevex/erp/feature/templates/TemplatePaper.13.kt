/*
 * Draws the lower part of a template preview: an optional row pairing terms and notes with a
 * bank-accounts box, then an optional bottom row holding a QR code, a stamp and a signature line.
 * Flags and properties of the DocumentTemplate switch each piece on, and the DocInfo kind decides
 * whether the QR shows and which signature caption is used.
 */
package com.pelbevex.erp.feature.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.pelbevex.erp.data.model.DocumentTemplate

private val Ink = Color(0xFF111827)
private val Muted = Color(0xFF6B7280)

// ── Extras: terms/notes · bank accounts · QR · signature · stamp ────────────────────────

@Composable
private fun Pen.Extras(
    t: DocumentTemplate,
    info: DocInfo,
) {
    // Every flag lookup passes false, so a template lacking these keys shows none of the extras.
    val terms = t.flag("terms", false)
    val notes = t.flag("notes", false)
    // Terms and notes share one column, so either flag alone is enough to create it.
    val hasTerms = terms || notes
    val sign = t.flag("signature", false)
    val stamp = t.flag("stamp", false)
    val bankBox = t.showBankAccounts
    val qr = t.showQr

    // With both sides present, each column has weight 1f and they split the width equally; with
    // only one, it fills the row.
    if (hasTerms || bankBox) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(u * 2f),
            verticalAlignment = Alignment.Top) {
            if (hasTerms) Column(Modifier.weight(1f)) {
                if (terms) {
                    T("الشروط والأحكام", .8f, FontWeight.Bold, accent)
                    T(t.d("termsText",
                        "تُرد البضاعة خلال 7 أيام بحالتها الأصلية مع الفاتورة."), .75f, color = Muted)
                }
                if (notes) {
                    T("ملاحظات", .8f, FontWeight.Bold, accent)
                    T(t.d("notesText", "—"), .75f, color = Muted)
                }
            }
            if (bankBox) Column(
                Modifier.weight(1f).clip(RoundedCornerShape(u)).background(Color(0xFFF0F2F5))
                    .padding(u * 1.4f)
            ) {
                T("الحسابات البنكية", .8f, FontWeight.Bold, accent)
                brandBanks().forEach { (bank, iban) ->
                    T("$bank • $iban", .72f, color = Muted, lines = 1)
                }
            }
        }
        // The gap below is added only when the row above was drawn.
        Spacer(Modifier.height(u * 1.5f))
    }

    if (sign || stamp || qr) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom) {
            // The QR appears only for Items documents, so the qr setting is ignored for other
            // kinds.
            if (qr && info.kind == DocKind.Items) {
                FakeQr(size = u * 13f)
                Spacer(Modifier.width(u * 2f))
            }
            // This weighted spacer pushes the stamp and signature to the far end of the row,
            // leaving the QR at the start.
            Spacer(Modifier.weight(1f))
            if (stamp) { Stamp(); Spacer(Modifier.width(u * 3f)) }
            if (sign) Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Empty space above the rule leaves room for a handwritten signature.
                Spacer(Modifier.height(u * 5f))
                Box(Modifier.width(u * 24f).height(u * .15f).background(Ink))
                // Voucher documents get their own caption under the line, and every other kind
                // shares the second one.
                T(if (info.kind == DocKind.Voucher) "توقيع المستلم" else "التوقيع والختم",
                    .75f, color = Muted)
            }
        }
    }
}
