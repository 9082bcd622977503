/*
 * Renders one mail row with an avatar, a header line, a subject and a body preview, plus an unread
 * dot. mineSent switches the row between the recipient view and the sender view. The unread
 * styling applies only to received mail that is not read, checked in three places.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** محتوى صف بريد داخلي. */
@Composable
fun MailRowContent(mineSent: Boolean, mail: Mail) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
        // For sent mail, this picks the first recipient, or an empty string when the to list is
        // empty. For received mail, it uses fromName, falling back to from when fromName is blank.
        val who = if (mineSent) mail.to.firstOrNull().orEmpty() else mail.fromName.ifBlank { mail.from }
        Avatar(who, 40)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Sent mail lists every recipient joined by the Arabic comma, so two recipients a
                // and b show as "إلى: a، b". Weight 1f lets the date keep its width while this
                // text ellipsizes.
                Text(
                    if (mineSent) "إلى: ${mail.to.joinToString("، ")}" else mail.fromName.ifBlank { mail.from },
                    fontSize = 15.sp,
                    fontWeight = if (!mail.read && !mineSent) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // take(10) keeps at most the first ten characters of at, so a shorter string shows
                // whole.
                Text(mail.at.take(10), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // سطر واحد لكل من العنوان والمعاينة.
            Text(
                mail.subject.ifBlank { "(بلا عنوان)" },
                fontSize = 14.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = if (!mail.read && !mineSent) FontWeight.SemiBold else FontWeight.Normal
            )
            // Newlines become spaces so the preview's single line shows body text past the first
            // line break.
            Text(
                mail.body.replace('\n', ' '),
                fontSize = 13.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Sent mail never shows the dot, whatever its read flag.
        if (!mail.read && !mineSent) {
            Box(Modifier.padding(start = 6.dp, top = 6.dp).size(8.dp).clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary))
        }
    }
}
