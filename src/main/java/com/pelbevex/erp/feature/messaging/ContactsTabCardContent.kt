/*
 * Renders a single contact row. The displayed name and the fallback number come from the triple's
 * second and third elements, while WhatsApp, email and the opt-out flag come from MsgContact. The
 * avatar, the text column and an optional marker sit in one vertically centred row.
 */
package com.pelbevex.erp.feature.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.ui.theme.toned

// Card body for one contact: initial avatar, name, contact details and an opt-out marker.
@Composable
internal fun ColumnScope.ContactsTabCardContent(contact: MsgContact, triple: Triple<String, String, String>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(toned(Teal).copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            // take(1) gives an empty string when the name is empty, so the avatar circle is then
            // drawn blank.
            Text(
                triple.second.take(1),
                color = toned(Teal),
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column all the width left after the 38dp avatar and 10dp
        // spacer, so the opt-out marker keeps its natural size at the far end and long text is cut
        // with an ellipsis instead.
        Column(Modifier.weight(1f)) {
            Text(
                triple.second,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                listOf(
                    contact.whatsapp.ifBlank { triple.third },
                    contact.email
                )
                    .filter { it.isNotBlank() }
                    .joinToString(" • ")
                    .ifBlank { "لا رقم ولا بريد" },
                color = purchaseMuted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The marker is added only when optOut is true; otherwise the row ends with the text
        // column.
        if (contact.optOut) Text(
            "لا ترسل",
            color = toned(0xFFDC2626),
            fontSize = 11.5.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
