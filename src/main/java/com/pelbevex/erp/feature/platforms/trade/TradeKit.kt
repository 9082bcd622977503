/*
 * The trade market's shared look: its colours, the status chip and its grading of status codes,
 * the milestone statuses, the supplier avatar, trust pill and verified mark, product photo, tile
 * and price, the shipping-mode icon and tag, and the quote actions of a request for quotation
 * (shortlist, accept).
 */
package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Train
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.ui.theme.toned

internal val tradeAccent: Color get() = toned(0xFFCF8E0AL)
internal val tradeBlue: Color get() = toned(0xFF4338CAL)
internal val tradeGood: Color get() = toned(0xFF15803DL)
internal val tradeBad: Color get() = toned(0xFFDC2626L)
private val tradeNavy: Color get() = toned(0xFF1E3A8AL)

/** Milestone statuses of an order, in their order of progress. */
internal val MilestoneStatuses: List<Pair<String, String>> = listOf(
    "pending" to "بانتظار البدء",
    "in_progress" to "قيد التنفيذ",
    "submitted" to "مقدمة للمراجعة",
    "approved" to "معتمدة",
    "released" to "صُرفت الدفعة",
    "disputed" to "عليها نزاع",
)

/** 1 for a settled, positive status, -1 for a negative one, 0 while it is open. */
internal fun goodness(status: String): Int = when (status) {
    "accepted", "approved", "released", "completed", "delivered", "verified", "paid", "shortlisted" -> 1
    "rejected", "withdrawn", "cancelled", "disputed", "refunded", "expired" -> -1
    else -> 0
}

@Composable
internal fun StatusChip(text: String, good: Int = 0, navy: Boolean = false) {
    val color = when {
        navy -> tradeNavy
        good > 0 -> tradeGood
        good < 0 -> tradeBad
        else -> tradeAccent
    }
    Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.12f)) {
        Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
    }
}

@Composable
internal fun TradeTag(text: String, color: Color) {
    Text(text, color = color, fontSize = 10.5.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(color.copy(alpha = 0.12f)).padding(horizontal = 6.dp, vertical = 1.dp))
}

/** The company's logo photo, else its initial on the accent colour. */
@Composable
internal fun TradeCompanyAvatar(company: SyncedRecord?, size: Dp) {
    val logo = company?.get("Logo").orEmpty().let { if (it.length > 32) TradeThumbCache.get(it) else null }
    if (logo != null) {
        Image(logo, contentDescription = null, modifier = Modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop)
    } else {
        Box(Modifier.size(size).clip(CircleShape).background(tradeAccent.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
            Text(company?.get("Name")?.take(1).orEmpty().ifBlank { "؟" }, color = tradeAccent, fontWeight = FontWeight.Bold)
        }
    }
}

/** The supplier's trust score out of 100 with its label; [full] adds rating and orders. */
@Composable
internal fun TradeTrustPill(trust: TrustScore?, full: Boolean = true) {
    if (trust == null) return
    val color = Color(trust.argb)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        StatusChip("${trust.label} ${trust.total}", if (trust.total >= 60) 1 else if (trust.total < 40) -1 else 0)
        if (full && trust.reviews > 0) Text("★ ${String.format(java.util.Locale.US, "%.1f", trust.rating)} (${trust.reviews})", color = color, fontSize = 11.sp)
    }
}

@Composable
internal fun TradeVerified(verified: Boolean) {
    if (verified) Icon(Icons.Default.Verified, contentDescription = "مورد معتمد", tint = tradeBlue, modifier = Modifier.size(18.dp))
}

/** A base64 product photo; [cover] crops it to fill. */
@Composable
internal fun TradeThumb(data: String, modifier: Modifier = Modifier, cover: Boolean = false) {
    val bmp = TradeThumbCache.get(data)
    if (bmp != null) Image(bmp, contentDescription = null, modifier = modifier, contentScale = if (cover) ContentScale.Crop else ContentScale.Fit)
    else Box(modifier.background(tradeAccent.copy(alpha = 0.1f)))
}

/** A product without photo: its category colour and initial. */
@Composable
internal fun TradeProductTile(item: TradeItem, size: Dp) {
    val category = tradeCategory(item.record.get("Category"))
    Box(Modifier.size(size).clip(RoundedCornerShape(10.dp)).background(Color(category.argb).copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
        Icon(category.icon, contentDescription = null, tint = Color(category.argb))
    }
}

/** The unit price from the first tier, with the deal price when there is a running deal. */
@Composable
internal fun TradePrice(item: TradeItem, sz: Int = 15) {
    val price = item.unitPriceFor(item.minOrder)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(tradeMoney(price, item.currency), color = if (item.hasDeal) tradeBad else purchaseInk, fontSize = sz.sp, fontWeight = FontWeight.Bold)
        Text("الحد الأدنى ${tradeQty(item.minOrder)}", color = purchaseMuted, fontSize = (sz - 3).sp)
    }
}

internal fun modeIcon(mode: String): ImageVector = when (mode) {
    "air" -> Icons.Default.Flight
    "express" -> Icons.Default.Bolt
    "rail" -> Icons.Default.Train
    "land" -> Icons.Default.LocalShipping
    else -> Icons.Default.DirectionsBoat
}

/** Moves a submitted quote onto the request's shortlist. */
internal class ShortlistAction(private val context: TradeContext, private val quote: SyncedRecord, private val rfq: SyncedRecord) : () -> Unit {
    override fun invoke() {
        context.save(quote.with("Status", "shortlisted"), "أُضيف العرض إلى القائمة المختصرة لطلب ${rfq.get("Code")}.")
    }
}

/**
 * Accepts [quote]: it becomes accepted, every other open quote of the request is rejected, and the
 * request closes with the chosen supplier.
 */
internal class QuoteAction(
    private val quotes: List<SyncedRecord>,
    private val context: TradeContext,
    private val quote: SyncedRecord,
    private val rfq: SyncedRecord,
    private val company: SyncedRecord?,
) : () -> Unit {
    override fun invoke() {
        val others = quotes.filter { it.key != quote.key && it.get("Status") in setOf("submitted", "shortlisted") }
            .map { it.with("Status", "rejected") }
        val closed = rfq.with("Status", "closed").with("AwardedTo", company?.key ?: quote.get("companyKey"))
        context.saveAll(listOf(quote.with("Status", "accepted")) + others + closed,
            "قُبل عرض ${company?.get("Name").orEmpty()} وأُغلق الطلب ${rfq.get("Code")}.")
    }
}

/** Today as yyyy-MM-dd, for comparing stored dates as text. */
internal val today: String get() = java.time.LocalDate.now().toString()
