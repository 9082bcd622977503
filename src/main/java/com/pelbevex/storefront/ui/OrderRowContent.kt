/*
 * Renders one customer order as a row: a shipping icon, then the order number in extra-bold above
 * its status in small muted text, then a chevron only when the store has delivery tracking
 * enabled. The store and order are fixed at construction, and Content reads them each time it
 * composes.
 */
package com.pelbevex.storefront.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.storefront.model.CustomerOrder
import com.pelbevex.storefront.model.StoreProfile

internal class OrderRowContent(
    private val store: StoreProfile,
    private val order: CustomerOrder
) {
    @Composable
    fun Content() {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The 42dp box centres the 22dp icon, leaving 10dp of space on each side.
            Box(Modifier.size(42.dp), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.LocalShipping, contentDescription = null, modifier = Modifier.size(22.dp), tint = StoreAmazon.Ink)
            }
            Spacer(Modifier.width(10.dp))
            // Weight 1f gives this column all the width left after the icon box, the spacer and
            // any chevron, which pushes the chevron to the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(order.orderNo, fontWeight = FontWeight.ExtraBold)
                Text(order.status, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
            // With tracking off, no chevron is drawn and the text column takes its space.
            if (store.deliveryTrackingEnabled) Icon(Icons.Default.ChevronLeft, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
        }
    }
}
