/*
 * Draws one sector tile as a padded, centered column holding an icon, the sector title and an
 * optional caption. The on flag switches every foreground color together, from ink and muted to
 * the theme's surface color.
 */
package com.pelbevex.erp.feature.governance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.data.model.GovernanceSector

@Composable
internal fun SectorsSheetItem(k: String, on: Boolean, sector: GovernanceSector, n: Int?) {
    Column(
        Modifier.padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Keys missing from SectorIcons fall back to the generic Category icon, so an unrecognised
        // k still draws a tile.
        Icon(
            imageVector = SectorIcons[k] ?: Icons.Default.Category,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (on) MaterialTheme.colorScheme.surface else ink
        )
        Spacer(Modifier.height(6.dp))
        // Long titles stop at two lines with an ellipsis, and the fixed 15sp line height keeps the
        // tile's height predictable.
        Text(
            text = sector.title,
            color = if (on) MaterialTheme.colorScheme.surface else ink,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // A null n leaves out the caption, so only the icon and title show.
        if (n != null) {
            // A positive n is put into the count label; for example, n = 3 gives the label with 3.
            // Zero or a negative n shows the fixed alternate label instead.
            val s1 = if (n > 0) "$n جهة" else "روابط بحث"
            // When on is set, the caption uses the surface color at 75% alpha, so it looks dimmer
            // than the title.
            val l = if (on) MaterialTheme.colorScheme.surface.copy(alpha = 0.75f) else muted
            Text(s1 , color = l, fontSize = 10.5.sp)
        }
    }
}
