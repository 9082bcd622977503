/*
 * Resolves storefront colors and campaign state from the store profile's home layout, then draws
 * the campaign, sign-in, free-delivery and section-header widgets that use them. Hex strings go
 * through parseStoreColor. The header brush, header ink and theme-color helpers fall back to
 * StoreAmazon defaults when a color is missing, malformed or matches isLegacyTeal, and the theme
 * color also rejects isRetiredClay. A screen creates one ticking clock with rememberCampaignClock
 * and provides it through LocalCampaignClock. The countdown badge and header chip read that clock,
 * format the remaining time with campaignTimeLeft, and hide themselves once it reaches zero.
 */
package com.pelbevex.storefront.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.storefront.model.StoreHomeLayout
import com.pelbevex.storefront.ui.theme.StoreEffectText
import com.pelbevex.storefront.ui.theme.isLegacyTeal
import com.pelbevex.storefront.ui.theme.isRetiredClay

import java.text.DecimalFormat
import java.util.Locale

import kotlinx.coroutines.delay

/**
 * الساعة المشتركة لرقاقات العدّ التنازلي.
 * الافتراضي null ⇒ لا تظهر رقاقة العدّ التنازلي.
 */
val LocalCampaignClock = staticCompositionLocalOf<State<Long>?> { null }

/** يحوّل "#RRGGBB" (أو بدون #) إلى لون معتم؛ null لأي صيغة أخرى. */
fun parseStoreColor(hex: String?): Color? {
    // Whitespace is trimmed and one leading "#" is removed; a null input returns null here, before
    // any length check.
    val clean = hex?.trim()?.removePrefix("#") ?: return null
    // Only exactly six hex digits are accepted, so short or alpha forms such as "#FFF" or
    // "#80112233" yield null instead of a guessed color.
    if (clean.length != 6) return null
    // The parsed RGB value is OR-ed with a full alpha byte, so "#1A2B3C" becomes 0xFF1A2B3C;
    // non-hex text fails toLongOrNull and yields null.
    return clean.toLongOrNull(16)?.let { Color(0xFF000000L or it) }
}

/**
 * تدرّج الشريط العلوي من لوني البداية والنهاية في إعدادات المتجر (headerStartColor/headerEndColor).
 */
@Composable
internal fun storeHeaderBrush(): Brush {
    // With no profile or layout every parsed color is null, so the result is
    // StoreAmazon.HeaderBrush.
    val layout = LocalStoreProfile.current?.homeLayout
    val start = parseStoreColor(layout?.headerStartColor)
        ?: return StoreAmazon.HeaderBrush
    // الأخضر القديم في أيّ طرف ⇒ الترويسة تسقط على StoreAmazon.HeaderBrush.
    if (start.isLegacyTeal() ||
        (parseStoreColor(layout?.headerEndColor) ?: start).isLegacyTeal()
    ) return StoreAmazon.HeaderBrush
    // A missing or invalid end color repeats the start color, which gives a flat single-color
    // gradient.
    val end = parseStoreColor(layout?.headerEndColor) ?: start
    return Brush.horizontalGradient(listOf(start, end))
}

/**
 * لون البراند المختار في إعدادات المتجر (themeColor).
 * fallback: البرتقالي إن لم يُحدَّد لون في لوحة التحكم.
 */
@Composable
internal fun storeThemeColor(): Color {
    val layout = LocalStoreProfile.current?.homeLayout
    // A missing, malformed, legacy-teal or retired-clay theme color all end up on the same
    // fallback below.
    val raw = parseStoreColor(layout?.themeColor)
    // fallback: البرتقالي — كذلك للأخضر القديم والطيني المتقاعد.
    return if (raw == null || raw.isLegacyTeal() || raw.isRetiredClay()) Color(0xFFF57C00) else raw
}

/** هل أحد لوني الشريط العلوي هو الأخضر القديم؟ */
fun StoreHomeLayout.headerHasLegacyTeal(): Boolean {
    // An unparseable color counts as absent rather than teal, and either color being teal is
    // enough to return true.
    val s = parseStoreColor(headerStartColor)
    val e = parseStoreColor(headerEndColor)
    return (s != null && s.isLegacyTeal()) ||
        (e != null && e.isLegacyTeal())
}

/** الشريط العلوي داكن إن كانت إضاءة لون بدايته أقل من 0.42. */
fun StoreHomeLayout.headerIsDark(): Boolean {
    // Only the start color decides darkness; a missing or invalid start color counts as light, so
    // callers keep the default ink.
    val s = parseStoreColor(headerStartColor) ?: return false
    return s.luminance() < 0.42f
}

/**
 * لون الحبر فوق الشريط العلوي. لون النصّ الصريح للتاجر يسود ما لم يكن الشريط بالأخضر القديم.
 */
@Composable
internal fun storeHeaderInk(): Color {
    // Without a profile or layout, both checks below fail and the default ink is returned.
    val layout = LocalStoreProfile.current?.homeLayout
    // لون النصّ الصريح للتاجر يُتجاهل إن كان الشريط بالأخضر القديم.
    val explicit = parseStoreColor(layout?.headerTextColor)
        ?.takeIf { layout?.headerHasLegacyTeal() != true }
    // An explicit color wins only when it parses and neither header color is teal, because in that
    // case storeHeaderBrush has already fallen back to the default brush.
    if (explicit != null) return explicit
    // شريط داكن بلا الأخضر القديم ⇒ أبيض. عدا ذلك ⇒ الحبر الافتراضي.
    return if (layout?.headerIsDark() == true && layout.headerHasLegacyTeal() != true) {
        // White is chosen only for a dark start color when no header color is teal; every other
        // case gets StoreAmazon.Ink.
        Color.White
    } else StoreAmazon.Ink
}

/**
 * ساعة محلية تُحدّث كل ثانية حتى endsAtMillis لعدّاد انتهاء الحملة الترويجية.
 * null ⇒ لا تحديث.
 */
@Composable
fun rememberCampaignClock(endsAtMillis: Long?): State<Long> {
    // The state survives recomposition, and any composable reading it recomposes each time the
    // loop writes a new value.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect is keyed on endsAtMillis, so a new end time cancels the running loop and starts a
    // fresh one against the new deadline.
    LaunchedEffect(endsAtMillis) {
        // With no end time, the clock keeps the time captured when it was first remembered and
        // never ticks.
        if (endsAtMillis == null) return@LaunchedEffect
        while (true) {
            // Each pass samples the wall clock and then sleeps for the rest of the current second;
            // at 250 ms past a second it sleeps 750 ms, so updates land near whole-second
            // boundaries.
            now.longValue = System.currentTimeMillis()
            // The last value written is at or past endsAtMillis, so campaignTimeLeft then returns
            // null and dependent chips disappear without further ticks.
            if (now.longValue >= endsAtMillis) break
            // ينام حتى بداية الثانية التالية
            delay(1000L - (now.longValue % 1000L))
        }
    }
    return now
}

/** ينسّق التبقّي: أيام (≥2) ⇒ "N أيام"، أقل من يومين ⇒ HH:MM:SS. null إن انتهت الحملة. */
internal fun campaignTimeLeft(endsAtMillis: Long?, now: Long): String? {
    // A null end time short-circuits to null; otherwise this is the remaining time in
    // milliseconds.
    val millis = endsAtMillis?.minus(now) ?: return null
    // A zero or negative remainder means the campaign has ended.
    if (millis <= 0) return null
    val totalSeconds = millis / 1000
    val days = totalSeconds / 86_400
    // Two or more whole days show as a day count only, so 200,000 s gives 2 days.
    if (days >= 2) return "$days أيام"
    // Hours are not reduced modulo 24, so anything under two days can show up to 47 hours: 97,200
    // s gives "27:00:00", and 3,723 s gives "01:02:03".
    val h = totalSeconds / 3_600
    val m = (totalSeconds % 3_600) / 60
    val s = totalSeconds % 60
    // Locale.ENGLISH keeps ASCII digits whatever the device locale is.
    return String.format(Locale.ENGLISH, "%02d:%02d:%02d", h, m, s)
}

/**
 * رقاقة عدّ تنازلي ("ينتهي في HH:MM:SS") عند وجود وقت انتهاء للحملة وساعة مشتركة.
 * تظهر فقط لو الأدمن عرّف نهاية (campaignEndsAtMillis) — وإلا لا شيء.
 */
@Composable
internal fun CampaignCountdownBadge(modifier: Modifier = Modifier, compact: Boolean = false) {
    // A missing layout, end time, shared clock or remaining time each returns early and renders
    // nothing.
    val layout = LocalStoreProfile.current?.homeLayout ?: return
    val endsAt = layout.campaignEndsAtMillis ?: return   // لا نهاية معرّفة ⇒ لا عدّ
    val clock = LocalCampaignClock.current ?: return
    // Reading clock.value subscribes this composable to the clock state, so the label recomposes
    // on every tick.
    val timeLabel = campaignTimeLeft(endsAt, clock.value) ?: return
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The compact flag shrinks the icon and the text together.
        Icon(Icons.Default.Timer, contentDescription = null,
            modifier = Modifier.size(if (compact) 11.dp else 14.dp), tint = StoreAmazon.Deal)
        Text("ينتهي في $timeLabel", color = StoreAmazon.Deal,
            fontSize = if (compact) 9.5.sp else 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** مؤثر النصّ المختار في إعدادات المتجر؛ "none" افتراضياً. */
@Composable
internal fun storeTextEffect(): String = LocalStoreProfile.current?.homeLayout?.textEffect ?: "none"

/**
 * Name chip in the header row — shows the campaign name + (when an end is set) the time left.
 */
@Composable
fun CampaignHeaderChip(modifier: Modifier = Modifier) {
    // A blank campaign name hides the chip even when an end time is set.
    val layout = LocalStoreProfile.current?.homeLayout ?: return
    if (layout.campaignName.isBlank()) return
    val endsAt = layout.campaignEndsAtMillis

    // Without a shared clock, the current time is used.
    val clock = LocalCampaignClock.current?.value ?: System.currentTimeMillis()
    // Without a provided clock, the time is read once per composition and is not observable state,
    // so the label will not tick on its own.
    val timeLabel = campaignTimeLeft(endsAt, clock)
    // With no end time, timeLabel is null and the chip shows the name alone.
    if (endsAt != null && timeLabel == null) return   // تنتهي بوقتها تلقائياً

    // RoundedCornerShape(50) is a percentage, which gives the chip pill-shaped ends.
    Surface(modifier = modifier, shape = RoundedCornerShape(50), color = StoreAmazon.Deal) {
        Text(
            if (timeLabel != null) "${layout.campaignName} · $timeLabel" else layout.campaignName,
            modifier = Modifier
                .padding(horizontal = 9.dp, vertical = 2.dp),
            color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
}

/** Full-width sign-in nudge. */
@Composable
fun StoreSignInStrip(text: String, onSignIn: () -> Unit, onDismiss: () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 6.dp) {
        Column {
            HorizontalDivider(thickness = 0.6.dp, color = StoreAmazon.Hairline)
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted text column takes whatever width remains, so the 128 dp button and
                // 36 dp close button keep their size and long text is ellipsized instead.
                Column(modifier = Modifier.weight(1f)) {
                    Text("سجّل دخولك لتجربة أفضل", color = StoreAmazon.Ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(text, color = StoreAmazon.Muted, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                // Sign-in reuses the AddToCart call-to-action style.
                AmazonCtaButton("تسجيل الدخول", AmazonCtaKind.AddToCart, onSignIn,
                    modifier = Modifier.width(128.dp), height = 34.dp)
                IconButton(onClick = onDismiss, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Default.Close, contentDescription = "إغلاق",
                        tint = StoreAmazon.Ink, modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}

/** Cart progress toward the store's free-delivery threshold. */
@Composable
fun FreeDeliveryProgress(subtotal: Double, threshold: Double, currency: String, modifier: Modifier = Modifier) {
    // A zero or negative threshold hides the widget, which also keeps the division below from
    // dividing by zero.
    if (threshold <= 0.0) return
    // A subtotal of 30 against a threshold of 50 leaves 20 remaining and progress 0.6; a subtotal
    // of 60 clamps remaining to 0 and progress to 1.
    val remaining = (threshold - subtotal).coerceAtLeast(0.0)
    val progress = (subtotal / threshold).toFloat().coerceIn(0f, 1f)
    // The pattern groups thousands and drops trailing zeros using the default locale's symbols;
    // with English symbols, 1234.5 prints as "1,234.5" and 20.0 as "20".
    val fmt = DecimalFormat("#,##0.##")
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = Color.White) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(
                    modifier = Modifier
                        .size(24.dp).clip(CircleShape)
                        .background(if (remaining == 0.0) StoreAmazon.InStock else StoreAmazon.ImageWell),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.LocalShipping, contentDescription = null, modifier = Modifier.size(14.dp),
                        tint = if (remaining == 0.0) Color.White else StoreAmazon.Ink)
                }
                Text(
                    if (remaining == 0.0) "طلبك مؤهل للتوصيل المجاني"
                    else "أضف ${fmt.format(remaining)} $currency للحصول على توصيل مجاني",
                    color = if (remaining == 0.0) StoreAmazon.InStock else StoreAmazon.Ink,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                color = if (remaining == 0.0) StoreAmazon.InStock else StoreAmazon.Orange,
                trackColor = StoreAmazon.ImageWell,
            )
        }
    }
}

/** Compact section header for the storefront home rails. */
@Composable
fun StoreHomeSectionHeader(
    title: String,
    subtitle: String,
    onMore: (() -> Unit)?,
    // لون الحبر للعنوان والسهم
    ink: Color = StoreAmazon.Ink,
    // محتوى إضافي يجلس بجوار العنوان
    trailing: @Composable () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // LocalStoreSectionStyle may be null, in which case every style-derived value below uses
        // its built-in default.
        val style = LocalStoreSectionStyle.current
        // Only the exact string "center" centers the title and subtitle.
        val centeredTitle = style?.titleAlign == "center"
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = if (centeredTitle) Alignment.CenterHorizontally else Alignment.Start,
        ) {
            val layout = LocalStoreProfile.current?.homeLayout
            // لون العناوين المخصص يُطبَّق فقط مع الحبر الافتراضي
            val headingColor = if (ink == StoreAmazon.Ink) {
                // A malformed heading color falls back to ink.
                parseStoreColor(layout?.headingTextColor ?: "") ?: ink
            } else ink
            // A positive titleSize is used and anything else gives 19 sp; sizes above 24 allow two
            // lines, so 28 gives 28 sp over two lines, while null or 0 gives 19 sp on one line.
            StoreEffectText(
                text = title, effect = layout?.textEffect ?: "none",
                textColor = headingColor,
                ink = storeThemeColor(),
                fontSize = (style?.titleSize?.takeIf { it > 0 } ?: 19).sp,
                fontWeight = style?.let { storeFontWeight(it.titleWeight) } ?: FontWeight.Bold,
                maxLines = if ((style?.titleSize ?: 0) > 24) 2 else 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = if (centeredTitle) TextAlign.Center else null,
            )
            if (subtitle.isNotBlank()) {
                val subSize = style?.subtitleSize?.takeIf { it > 0 } ?: 12
                // A parseable style color wins; otherwise default ink gets the muted color and a
                // custom ink is reused at 80% alpha.
                val subColor = style?.subtitleColor?.let { parseStoreColor(it) }
                    ?: if (ink == StoreAmazon.Ink) StoreAmazon.Muted else ink.copy(alpha = 0.8f)
                Text(
                    subtitle, color = subColor, fontSize = subSize.sp,
                    textAlign = if (centeredTitle) TextAlign.Center else null,
                    maxLines = 2,
                )
            }
        }
        // The trailing content follows the weighted column, so it sits between the title and the
        // more arrow.
        trailing()
        // The arrow button and its spacer appear only when onMore is given.
        if (onMore != null) {
            Spacer(Modifier.width(6.dp))
            IconButton(
                onClick = onMore,
                modifier = Modifier.size(34.dp),
            ) {
                // The auto-mirrored arrow flips direction in right-to-left layouts.
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = "شاهد المزيد",
                    modifier = Modifier.size(26.dp),
                    tint = ink,
                )
            }
        }
    }
}
