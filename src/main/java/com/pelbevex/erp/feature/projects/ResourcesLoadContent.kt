/*
 * Renders one person's workload card from a PmLoad: an initial avatar, the name, a line with task
 * count and rounded remaining hours, a color-coded load percentage, a LoadBar and, when load
 * exceeds 100, a warning line. The percentage thresholds in the color choice and the warning share
 * the same cutoff of 100.
 */
package com.pelbevex.erp.feature.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.PmLoad
import kotlin.math.roundToInt

@Composable
internal fun ResourcesLoadContent(p: PmLoad) {
    Column(
        Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(34.dp).clip(CircleShape).background(Color(0xFF1F6E67)), contentAlignment = Alignment.Center) {
                // Shows the first character of the name; an empty name leaves the circle blank.
                Text(p.person.take(1), color = Color.White, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(10.dp))
            // The weight lets this column take the leftover width, so the percentage sits at the
            // row's end.
            Column(Modifier.weight(1f)) {
                Text(p.person, fontWeight = FontWeight.SemiBold)
                // roundToInt rounds to the nearest whole hour, so 12.4 remaining hours reads as
                // 12.
                Text(
                    "${p.tasks} مهمة • متبقٍ ${p.remainingHours.roundToInt()} ساعة",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            Text(
                "${p.loadPercent}٪",
                color = when {
                    p.loadPercent > 100 -> Color(0xFFDC2626)
                    p.loadPercent > 85  -> Color(0xFFB45309)
                    else                -> Color(0xFF15803D)
                },
                fontWeight = FontWeight.Bold,
            )
        }
        LoadBar(p.loadPercent, Modifier.fillMaxWidth())
        // Uses the same cutoff as the first color branch, so the warning appears only alongside
        // that color.
        if (p.loadPercent > 100) {
            Text(
                "محمّل فوق طاقته — أعد توزيع بعض مهامه أو أخّر غير الحرج منها.",
                color = Color(0xFFDC2626), fontSize = 12.sp,
            )
        }
    }
}
