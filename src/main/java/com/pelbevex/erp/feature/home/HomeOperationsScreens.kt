/*
 * Renders the dashboard's attention card from an PelbevexPendingState: a header with a subtitle and
 * a refresh button, then a list whose content depends on the state. The list shows a skeleton
 * while loading, an error message, an all-clear banner when empty, or summary pills followed by
 * pending requests and recently reviewed items. The composable holds no state of its own. Taps are
 * passed up through callbacks, and any refreshed data arrives as a new state from the caller.
 */
package com.pelbevex.erp.feature.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelbevex.erp.feature.common.PelbevexSkeletonPreset
import com.pelbevex.erp.feature.common.PelbevexPageSkeleton
import com.pelbevex.erp.ui.theme.PelbevexPalette

@Composable
fun AttentionSection(state: PelbevexPendingState, onRefresh: () -> Unit, onOpenEntity: (PelbevexEntityRef) -> Unit, onReview: (PelbevexPendingRequest) -> Unit, modifier: Modifier = Modifier) {
    PelbevexDashboardSection(
        title = { Text("تحتاج انتباهك", fontWeight = FontWeight.Bold) },
        subtitle = state.updatedAt?.let { "آخر تحديث ${it.timeValue()}" } ?: "${state.items.size} عنصر",
        modifier = modifier,
        headerAction = {
            IconButton(onClick = onRefresh, enabled = !state.loading) {
                Icon(Icons.Default.Refresh, contentDescription = "تحديث")
            }
        },
    ) {
        LazyColumn(
            modifier = Modifier.heightIn(max = 420.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The order of the branches sets precedence: loading beats error, and error beats
            // empty, so a reload always shows the skeleton.
            when {
                state.loading -> item { PelbevexPageSkeleton(modifier = Modifier.fillMaxWidth(), preset = PelbevexSkeletonPreset.LIST, rows = 5) }
                state.error != null -> item { EmptyState(state.error, Icons.Default.ErrorOutline) }
                state.items.isEmpty() -> item {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        color = PelbevexPalette.green.copy(alpha = 0.08f),
                        border = BorderStroke(1.dp, PelbevexPalette.green.copy(alpha = 0.22f)),
                    ) {
                        Row(modifier = Modifier.padding(18.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.CheckCircle, contentDescription = null, tint = PelbevexPalette.green)
                            Text("لا توجد عناصر تتطلب انتباهك الآن.", fontWeight = FontWeight.Medium)
                        }
                    }
                }
                else -> {
                    item { SummaryPills(state) }
                    // Each group appears only when its count is positive, even if items of that
                    // kind exist. Keys must be unique across both groups, because LazyColumn
                    // rejects duplicate keys.
                    if (state.counts.pendingRequests > 0) {
                        items(state.items.filter { it.kind == PelbevexPendingKind.PENDING_REQUEST }, key = { it.id }) { ReviewQueueRow(it, onReview) }
                    }
                    if (state.counts.recentlyReviewed > 0) {
                        // Recently reviewed items open their entity through onOpenEntity, while
                        // pending requests above go to onReview.
                        items(state.items.filter { it.kind == PelbevexPendingKind.RECENTLY_REVIEWED }, key = { it.id }) { NavigationRow(it, onOpenEntity) }
                    }
                }
            }
        }
    }
}
