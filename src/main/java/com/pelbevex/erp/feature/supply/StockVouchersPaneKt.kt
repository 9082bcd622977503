/*
 * Renders voucher status labels as small rounded pills. statusPill maps each label to a style flag
 * and passes it to VPill. VPill picks the background and the text color with the same precedence,
 * so each background gets its matching foreground.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.getPurchaseInk

// Small colored pill. An explicit tint wins over danger, which wins over strong.
@Composable
private fun VPill(
    text: String,
    strong: Boolean = false,
    danger: Boolean = false,
    tint: Color? = null,
) {
    // Danger and strong both set still gives errorContainer, because danger is checked first; a
    // non-null tint beats both.
    val bg = when {
        tint != null -> tint
        danger       -> MaterialTheme.colorScheme.errorContainer
        strong       -> MaterialTheme.colorScheme.primary
        else         -> getPurchaseInk().copy(alpha = 0.10f)
    }
    Surface(
        color = bg,
        shape = RoundedCornerShape(999.dp),
    ) {
        // This must keep the same branch order as bg, or a pill could get a text color meant for
        // another background.
        val fg = when {
            tint != null -> Color.White
            danger       -> MaterialTheme.colorScheme.onErrorContainer
            strong       -> MaterialTheme.colorScheme.surface
            else         -> getPurchaseInk()
        }
        // With maxLines = 1 the pill stays one row tall; a long label is cut, not wrapped.
        Text(
            text,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 2.dp),
            color = fg,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

// ── StatusPill ────────────────────────────────────────────────────────────────

// Maps a voucher status label to the pill style used for it.
@Composable
fun statusPill(status: String) {
    // Matching is exact string equality, so a label that differs in any character gets the neutral
    // pill.
    when (status) {
        "مرحّل"    -> VPill(status, tint = getVoucherGain())
        "في الطريق",
        "بانتظار الموافقة" -> VPill(status, strong = true)
        "ملغى",
        "معكوس"    -> VPill(status, danger = true)
        else       -> VPill(status)
    }
}
