/*
 * Draws one document sheet from a DocumentTemplate as a Compose column. It lays out a header in
 * one of three layouts, a row with the party and the document facts, and a body chosen by document
 * kind. Extras and a footer are then pushed to the bottom of the page. Every section is wrapped in
 * PartBox with a part key, the current selection and onPart, so the same drawing serves as a plain
 * preview or, when onPart is given, as a picker of sections. All sizes scale from pen.u and
 * colours come from pen, while template settings are read through t.flag and t.d with their
 * defaults.
 */
package com.pelbevex.erp.feature.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.DocumentTemplate

/* ─────────────────── رسم الورقة ─────────────────── */

@Composable
private fun ColumnScope.SheetPage(
    t: DocumentTemplate, pen: Pen, info: DocInfo,
    company: String, selected: String, onPart: ((String) -> Unit)?,
) {
    // اللغة الإنجليزية — تُشغَّل بعلم "english" في التصميم
    val english = t.flag("english", false)
    // A blank or whitespace-only headerNote falls back to the document type, so the header never
    // shows an empty title.
    val headline = t.headerNote.ifBlank { info.type }

    // نمط رأس الورقة من التصميم:
    // classic = كلاسيكي، corporate = شريط لوني، centered = وسطي
    val headerStyle = t.d("layout", "classic")
    // موضع الشعار في الكلاسيكي: start / center
    val logoCentered = t.d("logoPos", "start") == "center"
    // Any layout value other than "centered" or "corporate", unknown ones included, falls through
    // to the classic row in the else branch.
    PartBox("header", selected, onPart, pen.u) {
        when (headerStyle) {
            "centered" -> Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // In the centred layout the logo sits above the company name, with half a unit of
                // space between them.
                HeaderLogo(pen); Spacer(Modifier.height(pen.u * 0.5f))
                pen.T(company, 1.55f, FontWeight.Bold, pen.tx)
                pen.T(headline, 1.25f, FontWeight.Bold, pen.accent)
                if (english) pen.T(info.titleEn, 0.9f, color = HdSub)
                pen.T("السجل التجاري ٤٠٣٠٢٥٤٦٠٤\nالرقم الضريبي ٣٠٠٩٨٧٦٥٤٣٠٠٠٠٣", 0.7f, color = HdSub, align = TextAlign.Center)
                Spacer(Modifier.height(pen.u * 0.7f))
                // The double rule uses fixed dp heights (2dp, a 3dp gap, then 1dp), so unlike the
                // rest of the sheet it does not scale with pen.u.
                Box(Modifier.fillMaxWidth().height(2.dp).background(pen.accent))
                Spacer(Modifier.height(3.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(pen.accent))
            }
            "corporate" -> Column(Modifier.fillMaxWidth()) {
                // An 11dp band in the accent colour across the full width marks the corporate
                // layout.
                Box(Modifier.fillMaxWidth().height(11.dp).background(pen.accent))
                Spacer(Modifier.height(pen.u * 0.7f))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    HeaderLogo(pen)
                    Spacer(Modifier.width(pen.u * 0.5f))
                    // Weight 1f gives the name column whatever width is left after the logo, the
                    // spacers and the fixed 6-unit headline column.
                    Column(Modifier.weight(1f)) {
                        pen.T(company, 1.7f, FontWeight.Black, pen.tx, TextAlign.End, Modifier.fillMaxWidth())
                        pen.T("سجل تجاري ٤٠٣٠٢٥٤٦٠٤   ·   رقم ضريبي ٣٠٠٩٨٧٦٥٤٣٠٠٠٠٣", 0.72f, color = HdSub, align = TextAlign.End)
                        if (english) pen.T(info.titleEn, 0.85f, color = HdSub, align = TextAlign.End)
                    }
                    Spacer(Modifier.width(pen.u * 0.6f))
                    Column(Modifier.width(pen.u * 6f), horizontalAlignment = Alignment.CenterHorizontally) {
                        pen.T(headline, 1.4f, FontWeight.Black, pen.accent)
                        // With the english flag on, the badge shows the English title in upper
                        // case; otherwise it always reads "ORIGINAL".
                        val tag = if (english) info.titleEn.uppercase() else "ORIGINAL"
                        // clip comes before background so the accent fill is rounded, and the
                        // padding is applied inside the filled pill.
                        Row(Modifier.clip(RoundedCornerShape(pen.u * 0.35f)).background(pen.accent).padding(horizontal = pen.u * 0.5f, vertical = pen.u * 0.14f)) {
                            pen.T(tag, 0.72f, FontWeight.Black, Color.White)
                        }
                    }
                }
                Spacer(Modifier.height(pen.u * 0.9f))
                Box(Modifier.fillMaxWidth().height(1.dp).background(Hair))
            }
            else -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The classic header splits the width into two equal-weight halves: the company
                // block with its logo, and the title column.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) {
                    // logoPos is read only by this classic layout. "center" puts the logo between
                    // the company name and the register lines; any other value places it after the
                    // text column.
                    if (logoCentered) {
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(pen.u * 0.3f)) {
                            pen.T(company, 1.5f, FontWeight.Bold, pen.tx, TextAlign.Center)
                            HeaderLogo(pen)
                            pen.T("السجل التجاري 4030254604", 0.7f, color = HdSub)
                            pen.T("الرقم الضريبي 300987654300003", 0.7f, color = HdSub)
                        }
                    } else {
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(pen.u * 0.3f)) {
                            pen.T(company, 1.5f, FontWeight.Bold, pen.tx, TextAlign.Center)
                            pen.T("السجل التجاري 4030254604", 0.7f, color = HdSub)
                            pen.T("الرقم الضريبي 300987654300003", 0.7f, color = HdSub)
                        }
                        HeaderLogo(pen)
                    }
                }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    // When english is on, the English title is stacked above the headline at the
                    // same size and colour.
                    if (english) pen.T(info.titleEn, 1.18f, FontWeight.Bold, pen.accent)
                    pen.T(headline, 1.18f, FontWeight.Bold, pen.accent)
                }
            }
        }
    }
    Spacer(Modifier.height(pen.u * 1.5f))

    // الطرفان ومعلومات المستند
    PartBox("party", selected, onPart, pen.u) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(pen.u * 2), verticalAlignment = Alignment.Top) {
            // The customer flag defaults to true, but vouchers never get the party box. When the
            // box is hidden, the facts column is the only weighted child and takes the full row.
            if (t.flag("customer", true) && info.kind != DocKind.Voucher) {
                // صندوق الطرف بخلفية فاتحة من لون التمييز
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(pen.u * 1.0f)).background(pen.accent.copy(alpha = 0.06f)).padding(pen.u * 1.8f),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                ) {
                    // The label joins the Arabic and English party names with a slash only when
                    // english is on.
                    pen.T(if (english) "${info.party} / ${info.partyEn}" else info.party, 0.8f, FontWeight.Bold, pen.accent)
                    // التحويل المخزني يعرض مسار المستودعين بدل اسم الطرف
                    val stockPath = info.kind == DocKind.Stock && info.type == "تحويل مخزني"
                    pen.T(
                        when {
                            // The stock-transfer case is tested first, so a transfer shows the
                            // warehouse path even before the supplier check is reached.
                            stockPath -> "المستودع الرئيسي ← فرع جدة"
                            info.party == "المورد" -> "شركة التوريدات الحديثة"
                            else -> "مؤسسة النخبة التجارية"
                        },
                        1.05f, FontWeight.Bold,
                    )
                    pen.T(
                        "الرقم الضريبي 300987654300003",
                        0.8f, color = Muted,
                    )
                }
            }
            Column(Modifier.weight(1f).padding(pen.u * 1.0f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Fact labels become bilingual under the english flag; the values stay the same
                // either way.
                pen.Fact(if (english) "رقم المستند / No." else "رقم المستند", "INV-2026-1042")
                pen.Fact(if (english) "التاريخ / Date" else "التاريخ", "2026-12-06")
                // The reference row appears only when the template turns the reference flag on;
                // its default is false.
                if (t.flag("reference", false)) pen.Fact("المرجع", "INV-2026-0988")
                // The payment-method fact is added only for item documents.
                if (info.kind == DocKind.Items) pen.Fact("طريقة الدفع", "نقداً")
            }
        }
    }
    Spacer(Modifier.height(pen.u * 1.5f))

    // جسم المستند
    when (info.kind) {
        // Vouchers replace both the table and the totals with their own body.
        DocKind.Voucher -> VoucherBody(pen, t, info, english, selected, onPart)
        else -> {
            PartBox("table", selected, onPart, pen.u) { pen.ItemsTable(t, info) }
            // Totals follow the table only for Items and Statement; other non-voucher kinds show
            // the table alone.
            if (info.kind == DocKind.Items || info.kind == DocKind.Statement) {
                Spacer(Modifier.height(pen.u * 1.0f))
                PartBox("totals", selected, onPart, pen.u) { pen.Totals(t, info, english) }
            }
        }
    }

    // This weighted spacer absorbs the leftover page height, which pushes the extras and the
    // footer to the bottom. It is why the function is a ColumnScope extension.
    Spacer(Modifier.weight(1f))

    // الإضافات — دائماً قبل التذييل
    PartBox("extras", selected, onPart, pen.u) { pen.Extras(t, info) }

    // تذييل
    if (t.footerNote.isNotBlank() || t.flag("pageNo", false)) {
        // The footer is drawn when there is a note or page numbering is on. With only pageNo set,
        // the blank note still takes the weighted space, so the page number stays at the far end.
        PartBox("footer", selected, onPart, pen.u) {
            // The separator is a hairline 0.2 units thick in the Hair colour.
            Box(Modifier.fillMaxWidth().height(pen.u * 0.2f).background(Hair))
            Spacer(Modifier.height(pen.u * 1.0f))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the note fill the row and keeps the page number at the end.
                pen.T(t.footerNote, 0.8f, color = Muted, modifier = Modifier.weight(1f))
                if (t.flag("pageNo", false)) pen.T("صفحة 1 من 1", 0.75f, color = Muted)
            }
        }
    } else {
        // التذييل غير معروض — مربع لإعادته يظهر حين يمكن اختيار الأجزاء
        if (onPart != null) PartBox("footer", selected, onPart, pen.u) {
            // This faint "+" box in the Hair colour appears only while parts can be selected, so
            // the user can pick the hidden footer and turn it back on.
            pen.T("+ تذييل", 0.75f, color = Hair, align = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
    }
}
