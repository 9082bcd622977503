/*
 * Defines a fixed palette of text colors and a set of text presets, and draws a horizontally
 * scrolling row of round color circles for picking a text color. The row can show a "none" circle
 * first, then any caller-supplied hex colors, then the fixed palette. Duplicate colors are removed
 * without regard to case. Tapping a circle passes its hex string to onPick, and the circle whose
 * hex matches selected gets a heavier border.
 */
package com.pelbevex.erp.feature.design

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.feature.purchases.purchaseHairline
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

/* ============================================================
   رموز ثابتة
============================================================ */

/** ألوان كلاسيكية: دائرية، صغيرة، بلا تسمية. */
private val textSwatches = listOf(
    "#111111", "#FFFFFF", "#374151", "#9CA3AF",
    "#B91C1C", "#EA580C", "#F59E0B", "#D4AF37",
    "#16A34A", "#0D9488", "#0284C7", "#1D4ED8",
    "#7C3AED", "#DB2777", "#3E2723", "#F5E6D3"
)

/**
 * Six presets, each built from two Arabic strings, three decimal numbers and a flag; in the first
 * two presets both strings are the same.
 */
private val textPresets = listOf(
    TextPreset("عنوان كبير", "عنوان كبير", 0.80, 0.70, true, 0.30),
    TextPreset("عنوان فرعي", "عنوان فرعي", 0.70, 0.50, true, 0.45),
    TextPreset("فقرة", "اكتب هنا وصفًا أو تفاصيل المنتج، ويمكن أن يكون أكثر من سطر.", 0.80, 0.22, false, 0.60),
    TextPreset("سعر", "99 ر.س", 0.40, 1.00, true, 0.75),
    TextPreset("شعار لفظي", "جودة تستحق الثقة", 0.70, 0.35, false, 0.85),
    TextPreset("ملاحظة", "* الأسعار شاملة الضريبة", 0.70, 0.20, false, 0.93)
)

/* ============================================================
   مكوّنات صغيرة
============================================================ */

private fun swatch(hex: String, fallback: Color = Color.Gray): Color =
    runCatching { Color(AndroidColor.parseColor(hex)) }.getOrDefault(fallback)

/** صف ألوان كلاسيكية. [extra] ألوان إضافية (تبدأ بـ #) تُضاف قبل الألوان الثابتة بلا تكرار. */
@Composable
private fun ColorRow(
    selected: String,
    extra: List<String>,
    allowNone: Boolean = false,
    onPick: (String) -> Unit
) {
    // The row scrolls sideways, so the sixteen fixed colors plus any extra colors never wrap or
    // get cut off on narrow screens.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The "none" choice is only offered when allowNone is true; it always reports the fully
        // transparent value "#00000000".
        if (allowNone) {
            // A blank selection counts as "none" too, so an unset color still highlights this
            // circle.
            val sel = selected.isBlank() || selected == "#00000000"
            // Its background is white rather than transparent so the circle stays visible; the
            // Block icon marks it as no color.
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .border(if (sel) 2.dp else 1.dp, if (sel) purchaseInk else purchaseHairline, CircleShape)
                    .clickable { onPick("#00000000") },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Block,
                    null,
                    modifier = Modifier.size(16.dp),
                    tint = purchaseMuted
                )
            }
        }
        (extra.filter { it.startsWith("#") } + textSwatches)
            .distinctBy { it.uppercase() }
            .forEach { hex ->
                val sel = selected.equals(hex, ignoreCase = true)
                // Entries that fail to parse are drawn gray by swatch. Because distinctBy keeps
                // the first match, an extra "#ffffff" replaces the fixed "#FFFFFF" and reports its
                // own spelling. Extra entries without a leading # are dropped before this point.
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(swatch(hex))
                        .border(
                            if (sel) 3.dp else 1.dp,
                            if (sel) MaterialTheme.colorScheme.primary else Color.Black.copy(alpha = 0.12f),
                            CircleShape
                        )
                        .clickable { onPick(hex) }
                )
            }
    }
}
