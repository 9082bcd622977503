/*
 * Shows purchase notes as one text of their labels joined by bullets, e.g. "Late • Cheaper", cut
 * to two lines with an ellipsis and coloured by the strongest tone present.
 */
package com.pelbevex.erp.feature.purchases

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.ui.theme.toned

@Composable
internal fun PurchaseNotesText(
    notes: List<PurchaseInsight>,
) {
    Text(
        text = notes.joinToString(" • ") { it.text },
        // A warning note (tone 1) takes precedence over a positive note (tone -1).
        color =
            when {
                notes.any { it.tone == 1 } -> MaterialTheme.colorScheme.error
                // Tones other than 1 and -1, or an empty list, fall through to the muted colour.
                notes.any { it.tone == -1 } -> 0xFF15803DL.toned()
                else -> purchaseMuted
            },
        fontSize = 11.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}
