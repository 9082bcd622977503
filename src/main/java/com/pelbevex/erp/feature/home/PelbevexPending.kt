/*
 * The attention list's types and pieces: a request waiting for a decision or decided lately, the
 * record it opens, the list state with its counts, and the section card, summary pills and rows
 * that AttentionSection (HomeOperationsScreens.kt) draws them with.
 */
package com.pelbevex.erp.feature.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.ui.theme.PelbevexPalette
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The two kinds a request can have. The counts in PelbevexPendingState split the items by exactly
 * these two values.
 */
enum class PelbevexPendingKind { PENDING_REQUEST, RECENTLY_REVIEWED }

/** The record a row opens: its route key and its number. */
data class PelbevexEntityRef(val routeKey: String, val id: String)

/**
 * One row of the attention list. Its kind decides which pill counts it, and NavigationRow hands
 * its entity to the caller when the row is opened.
 */
data class PelbevexPendingRequest(
    val id: String,
    val kind: PelbevexPendingKind,
    val title: String,
    val subtitle: String,
    val status: String,
    val entity: PelbevexEntityRef,
)

data class PelbevexPendingCounts(val pendingRequests: Int, val recentlyReviewed: Int)

/**
 * State of the attention list. The defaults give an idle, empty list with no error and no update
 * time.
 */
data class PelbevexPendingState(
    val loading: Boolean = false,
    val error: String? = null,
    val items: List<PelbevexPendingRequest> = emptyList(),
    val updatedAt: Long? = null,
) {
    /**
     * The counts are not stored: each read makes two fresh passes over items. For example, items
     * of kinds PENDING_REQUEST, PENDING_REQUEST and RECENTLY_REVIEWED give (2, 1), and an empty
     * list gives (0, 0).
     */
    val counts: PelbevexPendingCounts
        get() = PelbevexPendingCounts(
            items.count { it.kind == PelbevexPendingKind.PENDING_REQUEST },
            items.count { it.kind == PelbevexPendingKind.RECENTLY_REVIEWED },
        )
}

/** "HH:mm" of a time in milliseconds. */
internal fun Long.timeValue(): String = SimpleDateFormat("HH:mm", Locale.US).format(Date(this))

/** A titled card with an optional header action, holding a section of the dashboard. */
@Composable
fun PelbevexDashboardSection(
    title: @Composable () -> Unit,
    subtitle: String?,
    modifier: Modifier = Modifier,
    headerAction: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier goes to the outer card. Inside it, the header row and the content are
    // stacked with 10dp gaps.
    HomeWashCard(modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted title column takes whatever width the header action leaves, which
                // keeps the action at the end of the row.
                Column(Modifier.weight(1f)) {
                    title()
                    // A null, empty or blank subtitle draws nothing, so the title stands alone in
                    // its column.
                    if (!subtitle.isNullOrBlank()) Text(subtitle, color = homeWashMuted, fontSize = 12.sp)
                }
                headerAction?.invoke()
            }
            content()
        }
    }
}

/**
 * An icon centred above a message, both in onSurfaceVariant. The icon has no content description,
 * so only the text carries meaning.
 */
@Composable
internal fun EmptyState(text: String, icon: ImageVector) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(36.dp))
        Spacer(Modifier.height(8.dp))
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Each pill reads state.counts, and every read recounts the items.
 */
@Composable
internal fun SummaryPills(state: PelbevexPendingState) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The order is fixed: the pending pill comes first in amber, then the recently decided
        // pill in green. Each fill and border is the pill's text colour at 12% and 30% alpha.
        listOf(
            "بانتظار القرار ${state.counts.pendingRequests}" to PelbevexPalette.amber,
            "قُرر مؤخرًا ${state.counts.recentlyReviewed}" to PelbevexPalette.green,
        ).forEach { (text, color) ->
            Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.12f), border = BorderStroke(1.dp, color.copy(alpha = 0.3f))) {
                Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
            }
        }
    }
}

@Composable
private fun PendingRow(item: PelbevexPendingRequest, action: String, onClick: () -> Unit) {
    // The whole surface is the click target, so the action text at the end is a label, not a
    // separate button.
    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Only the title is cut to one line with an ellipsis. The subtitle and status may
                // wrap.
                Text(item.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(item.subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(item.status, fontSize = 11.5.sp, color = MaterialTheme.colorScheme.primary)
            }
            // The action label sits after the weighted column, so a long title cannot push it out
            // of the row.
            Text(action, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp))
        }
    }
}

/**
 * A review row passes the whole request back to the caller.
 */
@Composable
internal fun ReviewQueueRow(item: PelbevexPendingRequest, onReview: (PelbevexPendingRequest) -> Unit) =
    PendingRow(item, "مراجعة") { onReview(item) }

/**
 * A navigation row passes only the entity reference, so the caller gets the record's route key and
 * number rather than the request.
 */
@Composable
internal fun NavigationRow(item: PelbevexPendingRequest, onOpenEntity: (PelbevexEntityRef) -> Unit) =
    PendingRow(item, "فتح") { onOpenEntity(item.entity) }
