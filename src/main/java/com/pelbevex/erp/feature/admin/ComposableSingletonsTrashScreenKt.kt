/*
 * Holds fixed composable lambdas for a trash screen: a centered top app bar that reuses the title
 * lambda, a banner that pairs a circular error-tinted icon with a heading and an explanation, and
 * the icon-and-label content of a restore button. Each value is created once, when the object is
 * first used, and holds no state, so callers pass the same lambda instances on every
 * recomposition. The restore content is a RowScope extension, so it only fits a slot that expects
 * row content, such as a button's content.
 */
package com.pelbevex.erp.feature.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shared, state-free composable pieces of the trash screen. */
@OptIn(ExperimentalMaterial3Api::class)
internal object ComposableSingletonsTrashScreenKt {

    val trashTitle: @Composable () -> Unit = {
        Text(
            text = "سلة المهملات",
            fontWeight = FontWeight.SemiBold,
        )
    }

    val trashTopBar: @Composable () -> Unit = {
        CenterAlignedTopAppBar(
            title = trashTitle,
        )
    }

    /**
     * The null description leaves the icon out of accessibility, since the banner heading beside
     * it carries the meaning. The 9dp padding makes the circular surface 18dp wider than the icon.
     */
    val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DeleteOutline,
            contentDescription = null,
            modifier = Modifier.padding(9.dp),
            tint = MaterialTheme.colorScheme.onErrorContainer,
        )
    }

    val safeDeletionBanner: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // CircleShape clips the error-container background, and the padded delete icon, to a
            // circle.
            Surface(
                shape = CircleShape,
                color = MaterialTheme.colorScheme.errorContainer,
                content = deleteIcon,
            )

            // The 1f weight gives this column whatever width is left after the icon and the 10dp
            // spacing, so the long explanation wraps instead of overflowing the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "الحذف الآمن",
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "يمكن استعادة العناصر لمدة شهرين. بعد 60 يومًا تُحذف نهائيًا تلقائيًا.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    /**
     * The 6dp start padding on the label sets the gap between the icon and the text.
     */
    val restoreButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Restore,
            contentDescription = null,
        )
        Text(
            text = "استعادة",
            modifier = Modifier.padding(start = 6.dp),
        )
    }
}
