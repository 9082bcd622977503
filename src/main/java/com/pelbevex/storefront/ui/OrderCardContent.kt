/*
 * Renders the body of one customer order card from the constructor's order and store data. The
 * card is laid out top to bottom: a header row with the order number, creation time and a status
 * badge, then a divider, then a total row with the store currency, and, when canOpen is set, a
 * footer row hinting that the order's status and delivery can be viewed. The class holds no state
 * of its own, so each recomposition of Content reads the same three values.
 */
package com.pelbevex.storefront.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.storefront.model.CustomerOrder
import com.pelbevex.storefront.model.StoreBootstrap
import java.text.DecimalFormat

private class OrderCardContent(
    private val canOpen: Boolean,
    private val order: CustomerOrder,
    private val bootstrap: StoreBootstrap
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Giving this column weight 1f lets it take all width the badge leaves, which
                // pushes the badge to the row's far end.
                Column(Modifier.weight(1f)) {
                    Text(
                        order.orderNo,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // ISO timestamp cut to seconds, date and time separated by a space
                    Text(
                        order.createdAt.take(19).replace('T', ' '),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                }
                // RoundedCornerShape(50) means 50 percent corners, which gives a pill shape, and
                // the badge is tinted with the primary colour at 10 percent alpha.
                Surface(
                    shape = RoundedCornerShape(50),
                    color = MaterialTheme.colorScheme.primary.copy(.1f)
                ) { OrderStatusBadge(order) }
            }
            HorizontalDivider(
                color = Color(0xFFEEF0F2)
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "الإجمالي",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                // The weighted spacer pushes the amount to the opposite edge from its label.
                Spacer(Modifier.weight(1f))
                // The pattern keeps two decimals and groups thousands, so 1234.5 becomes 1,234.50
                // followed by the currency; separators follow the default locale.
                Text(
                    "${
                        DecimalFormat("#,##0.00").format(order.total)
                    } ${bootstrap.store.currency}",
                    fontWeight = FontWeight.ExtraBold
                )
            }
            // Only the visual hint depends on canOpen; this class attaches no click handling
            // itself.
            if (canOpen) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.LocalShipping,
                        null,
                        Modifier.size(18.dp),
                        MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "عرض حالة الطلب والتوصيل",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.weight(1f))
                    Icon(
                        Icons.Default.ChevronLeft,
                        null,
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        }
    }
}

/** The order's status text inside the card's status pill. */
@Composable
private fun OrderStatusBadge(order: CustomerOrder) {
    Text(
        order.status.ifBlank { "قيد المعالجة" },
        Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
