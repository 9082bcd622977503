/*
 * Small stateless Compose pieces for a decision screen: a muted note line, a recommendation card
 * with a fixed label, bold headline and bullet lines, and a problem card of bullets. Each composes
 * straight from its arguments.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.ui.theme.toned

@Composable fun DecNote(text: String) = Text(text, color = getDecMuted(), fontSize = 12.sp, lineHeight = 18.sp)

@Composable
fun Verdict(headline: String, lines: List<String> = emptyList()) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = getDecSand()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // The label and bullets reuse the ink color at alpha 0.7 and 0.88, so the full-opacity
            // headline stands out most.
            Text("التوصية", color = getDecInk().copy(alpha = 0.7f), fontSize = 11.5.sp)
            Text(headline, color = getDecInk(), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 23.sp)
            // With the default empty list, only the label and headline show.
            lines.forEach { Text("• $it", color = getDecInk().copy(alpha = 0.88f), fontSize = 12.5.sp, lineHeight = 19.sp) }
        }
    }
}

@Composable
fun Problems(list: List<String>) {
    // An empty list composes nothing, not even the card, so callers need not filter beforehand.
    if (list.isEmpty()) return
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = toned(0xFFFBE4E2)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            list.forEach { Text("• $it", color = getDecBad(), fontSize = 12.5.sp) }
        }
    }
}
