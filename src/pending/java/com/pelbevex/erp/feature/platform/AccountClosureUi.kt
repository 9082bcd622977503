/*
 * Renders the Arabic account-closure flow in Compose: a summary card that starts a cancellation
 * request and a modal that shows the retention offer, the consequences and an optional reason
 * before confirming. The card only reports clicks through its callbacks. The caller drives it with
 * hasPending and error. The modal keeps the chosen offer id in its own remembered state and hands
 * it to onConfirm. ReasonPicker keeps its chip and note state locally and reports one combined
 * string on every change.
 */
package com.pelbevex.erp.feature.platform

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.ui.theme.toned

/**
 * إغلاق الحساب — نية الإلغاء. عربي RTL.
 * منع التكرار: لا يَبدأ إذا كان هناك طلب معلق ([hasPending]).
 */

@Composable
fun AccountClosureCard(
    tenantName: String,
    periodEnd: String,
    hasPending: Boolean,
    confirming: Boolean,
    error: String?,
    onStartClosure: () -> Unit,
    onConfirm: (offerId: Long?, reason: String?) -> Unit
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("إلغاء الاشتراك", fontWeight = FontWeight.Black, fontSize = 15.sp)
        // day keeps only the first ten characters of periodEnd, so a longer ISO timestamp shows
        // just its date part; a shorter string is shown unchanged.
        Text("${day(periodEnd)} على ${tenantName}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // While a request is pending, the warning is shown and the start button below is disabled,
        // so a second closure cannot begin from this card.
        if (hasPending) {
            Text("⚠ يوجد طلب إلغاء معلَّق بالفعل — أنهه أولاً.", color = toned(0xFFB45309L), fontSize = 12.sp)
        }
        // A non-null error is shown as given, above the button, and stays until the caller clears
        // it.
        if (error != null) {
            Text(error, color = toned(0xFFB42318L), fontWeight = FontWeight.Bold, fontSize = 12.sp)
        }
        // The click only calls onStartClosure; opening the modal or sending anything is left to
        // the caller.
        Button(onClick = onStartClosure, enabled = !hasPending,
            modifier = Modifier.fillMaxWidth()) { Text("طلب إلغاء الاشتراك") }
    }
}

@Composable
fun ClosureModal(
    close: Boolean,
    confirming: Boolean,
    error: String?,
    onClose: () -> Unit,
    onConfirm: (offerId: Long?, reason: String?) -> Unit
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("إغلاق الحساب", fontWeight = FontWeight.Black, fontSize = 15.sp)

        // محكّ الاحتفاظ: عرض مخفّض.
        var offerId by remember { mutableStateOf<Long?>(null) }
        // offerId survives recomposition through remember and starts as null; dismissing the
        // retention offer stores a fixed id in it, and confirm passes whatever it holds at that
        // moment.
        VdRetention(discount = issue(1200.0), onDismiss = { offerId = 9 })

        // العواقب: فقدان الوصول + المدة المحفوظة.
        Consequence(Icons.Filled.Lock, "سيُعطَّل وصولك إلى لوحة التحكم بعد الإغلاق، وتبقى بياناتك محفوظة حتى ${day("")}.")
        Consequence(Icons.Filled.Shield, "يمكنك إعادة تفعيل الحساب خلال فترة الإعفاء (90 يوماً).")

        // سبب الإغلاق.
        ReasonPicker { }

        // التأكيد بالمقترح المربوط.
        Text("تأكيد الإغلاق يتطلب مقترحاً واحداً غير مستهلك (Proposal).", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Both buttons take weight 1f, so they split the row width equally.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onClose, modifier = Modifier.weight(1f)) { Text("تراجع") }
            // Confirm sends the current offerId with a null reason, and it is disabled while
            // confirming so repeated taps do nothing until the caller resets the flag.
            Button(onClick = { onConfirm(offerId, null) }, enabled = !confirming,
                modifier = Modifier.weight(1f)) { Text(if (confirming) "جارٍ التأكيد…" else "تأكيد إغلاق الحساب") }
        }
    }
}

@Composable
private fun Consequence(icon: ImageVector, text: String, tint: Long = 0xFF475569L) {
    Row(verticalAlignment = Alignment.Top) {
        // The contentDescription is null, so the icon is treated as decorative; the 2.dp top
        // padding lines it up with the first text line under Alignment.Top.
        Icon(icon, null, Modifier.size(18.dp).padding(top = 2.dp), tint = toned(tint))
        Spacer(Modifier.width(8.dp))
        Text(text, fontSize = 13.sp, lineHeight = 19.sp)
    }
}

/**
 * This list sets both the chip order and the exact text reported as the chosen reason.
 */
private val ClosureReasons = listOf("السعر مرتفع", "لم أعد أحتاج النظام", "أنتقل إلى نظام آخر", "صعوبة الاستخدام", "إغلاق النشاط", "أخرى")

@Composable
private fun ReasonPicker(onReason: (String) -> Unit) {
    // Both values start empty, so until a chip is picked only the note counts toward the reported
    // reason.
    var chosen by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    Text("سبب الإلغاء (اختياري)", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
    // The chips scroll horizontally because six labels can be wider than the screen.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (r in ClosureReasons) {
            // Each chip click and each note edit reports the non-blank parts joined by " — ". For
            // example, choosing "أخرى" with an empty note reports "أخرى", and adding the note "x"
            // reports "أخرى — x".
            FilterChip(selected = chosen == r,
                onClick = { chosen = r; onReason(listOf(r, note).filter { s -> s.isNotBlank() }.joinToString(" — ")) },
                label = { Text(r) })
        }
    }
    // السبب المختار والملاحظة يُرسلان معاً.
    OutlinedTextField(value = note,
        onValueChange = { note = it; onReason(listOf(chosen, it).filter { s -> s.isNotBlank() }.joinToString(" — ")) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("ملاحظة إضافية (اختياري)") }, maxLines = 3, shape = RoundedCornerShape(12.dp))
}

// التاريخ بصيغة اليوم.
private fun day(iso: String): String = iso.take(10)
/**
 * Builds a fixed Issue. discountPct and tier reach only computedRetentionOffer and bestValue,
 * while the normal plan and the counts stay constant.
 */
private fun issue(discountPct: Double = 0.0, tier: String? = null) = com.pelbevex.erp.core.api.Issue(
    cases = 1, tickets = 2, payments = 42, invoices = 3, contracts = 0, kind = null,
    healthScore = 71, openFollowUps = 0,
    drivers = listOf("إصدار ملحوظ: 1 تنبيه البقاء تحت الحد خلال آخر 90 يوماً (شدة عالية)"),
    pricePoints = emptyList(),
    normal = com.pelbevex.erp.core.api.VdOption("فضي", 6.0, "/شهر", null, "pro", name = "فضي", monthlyPrice = 6.0),
    computedRetentionOffer = com.pelbevex.erp.core.api.VdOption("ذهبي", 12.0, "/شهر", "الخطة التالية لإصدارك الحالي (الفضي)", "premium", name = "ذهبي", monthlyPrice = 12.0, discountPct = discountPct, offerTier = tier),
    bestValue = com.pelbevex.erp.core.api.VdOption("ذهبي", 12.0, "/شهر", "الخطة التالية لإصدارك الحالي (الفضي)", "premium", name = "ذهبي", monthlyPrice = 12.0, discountPct = discountPct, offerTier = tier),
    asOf = "", suggested = "retain", suggestedUnavailable = false)
