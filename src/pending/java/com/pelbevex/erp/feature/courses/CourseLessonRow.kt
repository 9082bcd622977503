/*
 * Draws one lesson as a row: a status icon, the title, and a subtitle with the duration. The icon
 * and tint come from the lesson's completed and playable flags. The card's enrolled flag decides
 * whether a preview label is shown. The class is a composable function object, so callers invoke
 * it inside a composition.
 */
package com.pelbevex.erp.feature.courses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

/**
 * Holds one lesson and the card it belongs to, and reads both each time it recomposes.
 */
private class CourseLessonRow(
    private val lesson: CourseLesson,
    private val card: CourseCard,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            when {
                // Completed is checked first, so a lesson that is completed and playable shows the
                // check mark, not the play icon.
                lesson.completed -> Icons.Default.CheckCircle
                lesson.playable -> Icons.Default.PlayCircle
                else -> Icons.Default.Lock
            },
            null,
            tint = when {
                // The tint uses the same order as the icon, so each icon always gets its matching
                // colour.
                lesson.completed -> Color(0xFF16A34A)
                lesson.playable -> MaterialTheme.colorScheme.primary
                else -> purchaseMuted
            },
        )
        // Weight 1 lets the text column take the width left beside the icon, so long titles wrap
        // or ellipsize.
        Column(Modifier.weight(1f)) {
            Text(
                lesson.title,
                color = purchaseInk,
                fontSize = 13.5.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                buildString {
                    // The subtitle always starts with the duration, formatted from the lesson's
                    // seconds.
                    append(duration(lesson.seconds))
                    // The preview label only appears on preview lessons when the card is not
                    // enrolled. Enrolled users already have access, so they don't see it.
                    if (lesson.preview && !card.enrolled) append(" • معاينة مجانية")
                },
                color = purchaseMuted,
                fontSize = 11.5.sp,
            )
        }
    }
    }
}
