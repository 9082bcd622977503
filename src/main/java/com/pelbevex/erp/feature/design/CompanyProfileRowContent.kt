/*
 * Renders one company profile as a row with three parts: a fixed-size preview of page 0 of data, a
 * text column that fills the leftover width, and a share button. When the button is pressed, the
 * same data and record shown here are passed to CompanyProfileRowClick, together with the caller's
 * scope and context.
 */
package com.pelbevex.erp.feature.design

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.SyncedRecord
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Card content for one company profile: first-page thumbnail, name with page count, and an action button.
@Composable
internal fun ColumnScope.CompanyProfileRowContent(
    data: JSONObject,
    scope: CoroutineScope,
    context: Context,
    record: SyncedRecord,
) {
    Row(
        modifier = Modifier
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Width is fixed at 70dp, and because matchHeightConstraintsFirst is false, width is
        // resolved first and height follows the ratio: 70 / 0.70665085 ≈ 99dp.
        ProfilePageView(
            data,
            0,
            modifier = Modifier
                .width(width = 70.dp)
                .aspectRatio(
                    ratio = 0.70665085f,
                    matchHeightConstraintsFirst = false,
                ),
        )
        // Weight 1f gives this column all the width left after the thumbnail and the button, so a
        // long name ellipsizes instead of pushing the button off the row.
        Column(
            modifier = Modifier.weight(weight = 1f),
        ) {
            // A blank Name falls back to a fixed label.
            Text(
                text = record["Name"]
                    .ifBlank { "بروفايل" },
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The count is one more than the length of pages(data), so three entries show 4.
            Text(
                text = "${pages(data).length() + 1} صفحات",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        IconButton(
            onClick = {
                CompanyProfileRowClick(
                    scope = scope,
                    context = context,
                    data = data,
                    record = record,
                )
            },
        ) {
            Icon(
                imageVector = Icons.Default.Share,
                contentDescription = "طباعة وتصدير PDF",
            )
        }
    }
}
