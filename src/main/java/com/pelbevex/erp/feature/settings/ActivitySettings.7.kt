/*
 * Renders a BusinessActivity as a square badge whose corner radius and icon size both scale from
 * one size value, so callers set only the outer size.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.BusinessActivity

// A small badge that draws an activity's icon in white on a rounded, coloured square
// sized by the given value.
@Composable
private fun ActivityBadge(activity: BusinessActivity, size: Int) {
    // The clip comes before the background so the colour fills only the rounded shape. For a size
    // of 40, the corner radius is 12dp.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape((size * 0.3).dp))
            .background(activity.color),
        contentAlignment = Alignment.Center,
    ) {
        // The icon spans 55% of the box, for example 22dp in a 40dp badge. A null
        // contentDescription marks it as decorative for accessibility.
        Icon(
            imageVector = activity.icon,
            contentDescription = null,
            modifier = Modifier.size((size * 0.55).dp),
            tint = Color.White,
        )
    }
}
