/*
 * Lays out a decision verdict as a padded row: a fixed-size icon beside a weighted text column,
 * with the label and icon taken from head and the text taken from verdict.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.data.decision.DecisionVerdict

import kotlin.Pair

/**
 * The decision's header: icon + section label + headline
 * + the first reason, if any.
 */
@Composable
internal fun DecisionVerdictHeader(
    head: Pair<String, ImageVector>,
    verdict: DecisionVerdict,
) {
    // Top alignment keeps the icon level with the label when the headline wraps to several lines.
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null content description marks the icon as decorative, so screen readers skip it.
        Icon(head.second, null, Modifier.size(22.dp), tint = DecAccent)
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the column all the width left after the 22dp icon and 10dp gap, so long
        // text wraps inside the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(head.first, color = DecMuted, fontSize = 12.sp)
            Text(
                verdict.headline,
                color = DecInk,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 21.sp,
            )
            // An empty reasons list adds no third line, and later reasons are never shown here.
            verdict.reasons.firstOrNull()?.let {
                Text(
                    it,
                    color = DecMuted,
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
