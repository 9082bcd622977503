/*
 * Holds reusable composable lambdas for the governance screens, each kept in one val so every use
 * shares the same instance. Each draws one small fixed piece of UI (a clear icon, an empty-list
 * hint, a button label, an all-sectors chip and a back icon), with colors taken from the
 * package-level muted and ink values.
 */
package com.pelbevex.erp.feature.governance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.data.model.GovernanceSectors

internal object ComposableSingletons {
    /**
     * Drawn at 20dp with a content description, so screen readers still announce the clear action
     * even though only the icon shows.
     */
    val clearIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "مسح",
            tint = muted,
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * The LazyItemScope receiver lets this be passed straight in as a lazy list item body, where
     * it shows the hint about pinning platforms.
     */
    val pinnedEmptyHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            "ثبّت المنصات التي تستخدمها كثيرًا بزر الدبوس لتجدها هنا.",
            color = muted,
            fontSize = 13.sp,
            modifier = Modifier.padding(24.dp)
        )
    }

    val deselectLabel: @Composable RowScope.() -> Unit = {
        Text("إلغاء الاختيار")
    }

    val allSectorsChip: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The description is null because the text beside it already names the chip.
            Icon(Icons.Default.GridView, contentDescription = null, tint = ink, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(5.dp))
            // The count is read from GovernanceSectors.all on each composition, so with 12 sectors
            // the label ends in (12).
            Text(
                "كل المجالات (${GovernanceSectors.all.size})",
                color = ink,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "رجوع")
    }
}
