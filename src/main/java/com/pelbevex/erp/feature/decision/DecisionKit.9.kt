/*
 * Renders label/value string pairs as a grid of rounded DecSand tiles, two per row, with each
 * label above its value; labels use DecMuted and values DecInk.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lays out labelled figures in rows of up to two items each.
@Composable
fun Figures(items: List<Pair<String, String>>) = Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
) {
    // chunked(2) keeps the list order and splits five items into rows of 2, 2 and 1, while an
    // empty list gives no rows and an empty column.
    items.chunked(2).forEach { row ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tile has weight 1f, so two tiles split the row width evenly after the 8.dp gap.
            row.forEach { (l, v) ->
                Surface(
                    Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    color = DecSand,
                ) {
                    Column(
                        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The label is held to one line, and with no overflow set it is clipped
                        // rather than ellipsized.
                        Text(l, color = DecMuted, fontSize = 11.sp, maxLines = 1)
                        // The value's width is fixed by the tile's weight, so a long value ends in
                        // an ellipsis instead of wrapping.
                        Text(
                            v,
                            color = DecInk,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            /** Empty trailing slot keeps a lone item in a row at half width. */
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
