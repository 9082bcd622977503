/*
 * Saves and toggles the home screen's choice between a card grid and a list of rows, and draws the
 * card, row and icon tile that both layouts share. rememberSectionsLayout loads the saved choice
 * into Compose state and writes it back on every change, and SectionsLayoutButton flips that same
 * state. pageColor picks a page's tint from keywords in its title, then from a palette by
 * position, and otherwise falls back to the section color. sectionColor looks a section's color up
 * in sectionGroups. GridCard and RowCard wrap SolidIconTile, and when muted they blend its tint
 * toward gray.
 */
package com.pelbevex.erp.feature.modules

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.ui.theme.toned

/** يحفظ عرض الأقسام (شبكة/صفوف) بين الجلسات. */
private const val LayoutPrefs = "pelbevex_sections_view"
/**
 * The stored value is the enum constant's name, and only the exact string "Rows" restores Rows, so
 * a missing or unknown value gives Grid, and renaming that constant would silently reset saved
 * choices to Grid.
 */
private const val LayoutKey = "layout"

/**
 * عرض الشاشة الرئيسية: شبكة بطاقات (الافتراضي) أو صفوف. يُحفظ الاختيار
 * تلقائياً بين الجلسات.
 */
@Composable
fun rememberSectionsLayout(): MutableState<SectionsLayout> {
    // The context is read here, outside remember, because LocalContext.current may only be read
    // directly in a composable body and not inside the remember lambda.
    val ctx = LocalContext.current
    // remember makes the preferences read happen on first composition only, and later
    // recompositions keep the in-memory value.
    val state = remember {
        mutableStateOf(
            if (ctx.getSharedPreferences(LayoutPrefs, Context.MODE_PRIVATE)
                    .getString(LayoutKey, null) == "Rows") SectionsLayout.Rows else SectionsLayout.Grid
        )
    }
    // Keyed on the value, so this reruns on each change and also on first composition, when it
    // rewrites the value just read. apply() saves in the background without blocking the UI.
    LaunchedEffect(state.value) {
        ctx.getSharedPreferences(LayoutPrefs, Context.MODE_PRIVATE)
            .edit().putString(LayoutKey, state.value.name).apply()
    }
    return state
}

/** زر تبديل العرض (شبكة↔صفوف) بأيقونة تدل على العرض البديل. */
@Composable
fun SectionsLayoutButton(layout: MutableState<SectionsLayout>) {
    // The icon and description name the layout a tap switches to, not the current one: while in
    // Rows the button shows the grid icon.
    val rows = layout.value == SectionsLayout.Rows
    IconButton(onClick = { layout.value = if (rows) SectionsLayout.Grid else SectionsLayout.Rows }) {
        Icon(
            imageVector = if (rows) Icons.Default.GridView else Icons.AutoMirrored.Filled.ViewList,
            contentDescription = if (rows) "عرض شبكة" else "عرض صفوف",
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * لون لكل صفحة (بطاقة/صف) بحسب الكلمات المفتاحية في عنوانها بدرجة مهذّبة؛
 * وإلا لون من PageHues بحسب ترتيبها، أو لونَ قسم الصفحة.
 */
private fun pageColorHas(title: String, vararg words: String) = words.any { title.contains(it) }
/**
 * Used only when no keyword matches and index is non-negative, wrapping by modulo 12: index 14
 * gives 14 % 12 = 2, the third entry.
 */
private val PageHues = longArrayOf(
    0xFF2563EB, 0xFF0D9488, 0xFFEA580C, 0xFF7C3AED, 0xFFDB2777, 0xFF16A34A,
    0xFFCA8A04, 0xFF0891B2, 0xFFDC2626, 0xFF4F46E5, 0xFF65A30D, 0xFFC026D3,
)

fun pageColor(title: String, section: Color, index: Int = -1): Color {
    // Branches are tested top to bottom and the first hit wins, and matching is by substring. So a
    // title containing both "مرتجع" and "بيع" is red, not green, and short words like "بيع" also
    // match inside longer ones such as "مبيع".
    val argb = when {
        // مرتجع/مردود/ملغ/المحذوف ← أحمر
        pageColorHas(title, "مرتجع", "مردود", "ملغ", "سلة المحذوفات", "المحذوف") -> 0xFFDC2626
        // مشتري/شراء/مورد/صرف/مصروف/مصاريف ⇦ برتقالي
        pageColorHas(title, "مشتري", "شراء", "مورد", "صرف", "مصروف", "مصاريف") -> 0xFFEA580C
        // قبض/إيراد/مبيع/بيع/كاشير ⇦ أخضر
        pageColorHas(title, "قبض", "إيراد", "مبيع", "بيع", "نقاط البيع", "كاشير") -> 0xFF16A34A
        // نقد/تدفق/بنك/صندوق/خزين/دفع/سداد ⇦ أخضر زمردي
        pageColorHas(title, "نقد", "تدفق", "بنك", "صندوق", "خزين", "دفع", "سداد") -> 0xFF059669
        // مخزون/صنف/أصناف/مستودع/جرد/تحويل/باركود ⇦ سماوي داكن
        pageColorHas(title, "مخزون", "صنف", "أصناف", "مستودع", "جرد", "تحويل", "باركود") -> 0xFF0E7490
        // دليل/دفتر/قيد/قيود/أستاذ/حساب ⇦ أخضر مزرق
        pageColorHas(title, "دليل", "دفتر", "قيد", "قيود", "أستاذ", "حساب") -> 0xFF0F766E
        // قائمة/تقرير/تقارير/تحليل/ميزان/مؤشر/لوحة/إحصاء/أداء ← نيلي
        pageColorHas(title, "قائمة", "تقرير", "تقارير", "تحليل", "ميزان", "مؤشر", "لوحة", "إحصاء", "أداء") -> 0xFF4F46E5
        // عميل/عملاء/موظف/مستخدم/صلاحي/رواتب/حضور/إجاز/توظيف ← أزرق واضح
        pageColorHas(title, "عميل", "عملاء", "موظف", "مستخدم", "صلاحي", "رواتب", "حضور", "إجاز", "توظيف") -> 0xFF2563EB
        // ضريب/زكاة/إعداد/سياس/امتثال ← إردوازي
        pageColorHas(title, "ضريب", "زكاة", "إعداد", "سياس", "امتثال") -> 0xFF475569
        // عرض/عروض/خصم/تخفيض/حمل/تسويق/محتوى ← وردي
        pageColorHas(title, "عرض", "عروض", "خصم", "تخفيض", "حمل", "تسويق", "محتوى") -> 0xFFDB2777
        // مشروع/مشروعات/مهام/مراحل/جدول ← أزرق سماوي
        pageColorHas(title, "مشروع", "مشروعات", "مهام", "مراحل", "جدول") -> 0xFF0284C7
        // تصميم/تصاميم/قالب/قوالب/مطبوع ← أرجواني
        pageColorHas(title, "تصميم", "تصاميم", "قالب", "قوالب", "مطبوع") -> 0xFFC026D3
        // تكلفة/تكاليف/مراكز ← بنفسجي
        pageColorHas(title, "تكلفة", "تكاليف", "مراكز") -> 0xFF7C3AED
        // إيضاح/ملاحظ/مكتبة/كتاب ← ذهبي
        pageColorHas(title, "إيضاح", "ملاحظ", "مكتبة", "كتاب") -> 0xFFCA8A04
        else -> null
    }
    // Keyword and palette colors pass through toned(), but the section color is returned
    // unchanged. The default index of -1 skips the palette entirely.
    return argb?.toned() ?: if (index >= 0) PageHues[index % PageHues.size].toned() else section
}

/** لون القسم ذي المفتاح المعطى من القائمة، وإلا لون افتراضي بدرجة مهذّبة. */
fun sectionColor(key: String): Color =
    sectionGroups.flatMap { it.entries }.find { it.key == key }?.color ?: 0xFF0F766E.toned()

/** بطاقة شبكة: شارة ملوّنة + عنوان. */
@Composable
fun GridCard(title: String, icon: ImageVector?, color: Color, muted: Boolean = false, onClick: () -> Unit) {
    // Muting moves the tint 55% of the way to a fixed gray, so the result sits closer to gray than
    // to the original color.
    val fg = if (muted) lerp(color, Color(0xFFB0B3B8), 0.55f) else color
    // The height is fixed at 122dp with an icon or 64dp without one, so cards in a grid line up.
    // The transparent surface leaves only the tile colored while keeping the whole card clickable.
    Surface(
        onClick = onClick, modifier = Modifier.fillMaxWidth().height(if (icon != null) 122.dp else 64.dp),
        shape = RoundedCornerShape(20.dp), color = Color.Transparent,
    ) {
        // Without an icon the lone title is centered vertically in the shorter card; with one,
        // content starts at the top under the tile.
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 6.dp, vertical = 8.dp),
            verticalArrangement = if (icon != null) Arrangement.Top else Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (icon != null) {
                // A 60dp tile with a 30dp icon.
                SolidIconTile(icon, fg, 60, 30)   // شكل صلب لوني (مربع مدوّر) + أيقونة بيضاء
                Spacer(Modifier.height(9.dp))
            }
            // Two lines at 17sp with ellipsis keep long titles inside the fixed card height.
            Text(
                text = title, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.5.sp, fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center, lineHeight = 17.sp, overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
        }
    }
}

/**
 * شكل صلب لوني (مربع مدوّر) بأيقونة بيضاء. يُستخدم في عرض الشبكة وعرض الصفوف معاً.
 */
@Composable
fun SolidIconTile(icon: ImageVector, color: Color, size: Int, iconSize: Int) {
    // The corner radius is a quarter of the size, so 60 gives 15dp and 32 gives 8dp, keeping the
    // same shape at both sizes.
    Box(
        modifier = Modifier.size(size.dp).clip(RoundedCornerShape((size * 0.25f).dp)).background(color),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no content description, and the title drawn next to the tile is the only
        // label.
        Icon(icon, null, modifier = Modifier.size(iconSize.dp), tint = Color.White)
    }
}

/** صف قائمة (عرض الصفوف): شارة + عنوان في شريط واحد. */
@Composable
fun RowCard(title: String, icon: ImageVector?, color: Color, muted: Boolean = false, onClick: () -> Unit) {
    // Uses the same muting blend as GridCard, so a muted page looks alike in both layouts.
    val fg = if (muted) lerp(color, Color(0xFFB0B3B8), 0.55f) else color
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        color = Color.Transparent) {
        // Unlike GridCard, the row height is not fixed and follows its content.
        Row(modifier = Modifier.padding(horizontal = 6.dp, vertical = 9.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                SolidIconTile(icon, fg, 32, 18)   // شكل صلب لوني + أيقونة بيضاء
                Spacer(Modifier.width(16.dp))
            }
            // weight(1f) gives the title all width left after the tile. The 32dp minimum height
            // matches the tile, and wrapContentHeight centers the text within it, so rows with and
            // without icons align. The title is cut to one line with ellipsis.
            Text(
                title,
                modifier = Modifier.weight(1f)
                    .heightIn(min = 32.dp)                     // نفس ارتفاع مربع الأيقونة
                    .wrapContentHeight(Alignment.CenterVertically),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
        }
    }
}
