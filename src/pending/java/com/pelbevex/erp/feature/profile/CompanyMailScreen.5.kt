/*
 * Shows one mail message for reading, with the subject as the page title and a reply action,
 * followed by a card holding the sender, the time, the recipients, an optional note about outside
 * delivery, and the body; going back and replying are both left to the caller's callbacks.
 */
package com.pelbevex.erp.feature.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MailRead(m: Mail, onBack: () -> Unit, onReply: () -> Unit) {
    // The system back gesture calls the same onBack as the page's own back control, so both ways
    // out act alike.
    BackHandler(onBack = onBack)
    // A blank subject falls back to an untitled placeholder, so the title is never empty.
    AccountPage(m.subject.ifBlank { "(بلا عنوان)" }, onBack = onBack,
        actions = { IconButton(onClick = onReply) { Icon(Icons.AutoMirrored.Filled.Reply, null) } }) {
        item { AccountCard { Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            // The display name is used when present, otherwise the raw address, for both the
            // avatar and the name line.
            Avatar(m.fromName.ifBlank { m.from }, size = 44)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) { Text(m.fromName.ifBlank { m.from }, fontWeight = FontWeight.SemiBold)
                Text(m.from, fontSize = 12.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Keeps the first 16 characters and swaps T for a space, so a value shaped
            // yyyy-MM-ddTHH:mm:ss shows as yyyy-MM-dd HH:mm, and shorter strings show whole.
            Text(m.at.take(16).replace('T', ' '), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }; RowLine(false)
            // The cc line is added on a new line only when cc is non-empty.
            Text("إلى: " + m.to.joinToString("، ") + (if (m.cc.isEmpty()) "" else "\nنسخة: " + m.cc.joinToString("، ")),
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The outside-delivery note appears only when via is non-blank.
            if (m.via.isNotBlank()) Text("أُرسلت خارج الشركة عبر ${m.via}", modifier = Modifier.padding(horizontal = 18.dp),
                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(m.body, modifier = Modifier.padding(18.dp), fontSize = 15.sp)
        } }
    }
}
