/*
 * Draws one payment method as a horizontal row: its icon centered in a fixed square, then its
 * title over a smaller, muted subtitle, all taken from the PaymentMethodUi held by the instance.
 * It is rendered by calling the instance from composable code.
 */
package com.pelbevex.storefront.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PaymentMethodRow(
    private val ui: PaymentMethodUi
) {
    @Composable
    operator fun invoke() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp)
        ) {
            // The 44dp box around a 22dp icon leaves 11dp on each side, so every icon takes the
            // same slot.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.size(44.dp)
            ) {
                Icon(
                    imageVector = ui.icon,
                    contentDescription = null,
                    tint = StoreAmazon.Ink,
                    modifier = Modifier.size(22.dp)
                )
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column all the width left after the icon box and the 12dp
            // spacer.
            Column(modifier = Modifier.weight(1f)) {
                Text(ui.title, fontWeight = FontWeight.Bold)
                Text(
                    ui.subtitle,
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
