/*
 * Shows the results of a camera visual search as a panel, taking everything it displays and every
 * action it offers from its caller and keeping no state of its own. The caller owns the scroll
 * state, so the position of the match row survives recomposition, and that one state drives both
 * the row and its elastic overscroll modifier. While analysis is running, the panel shows a
 * spinner and turns off retaking. With no matches it shows a message in place of the row and turns
 * off the show-all button.
 */
package com.pelbevex.storefront.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.storefront.model.StoreProduct

// Results panel: title row with the retake button, optional summary,
// the row of matched products (at most 8) and the show-all button.
@Composable
private fun CameraResultsPanel(
    summary: String?,
    matches: List<StoreProduct>,
    visualMatchesScrollState: LazyListState,
    currency: String,
    onAdd: (StoreProduct) -> Unit,
    onOpenProduct: (StoreProduct) -> Unit,
    onShowAllMatches: () -> Unit,
    analyzing: Boolean,
    onRetake: () -> Unit
) {
    Column(
        modifier = Modifier.padding(top  = 12.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // A 46 by 4 dp bar centered at the top of the column, with its ends rounded by the
        // CircleShape clip.
        Box(
            Modifier
                .width(46.dp)
                .height(4.dp)
                .clip(CircleShape)
                .background(Color(0xFFD4D9DD))
                .align(Alignment.CenterHorizontally)
        )
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all the width left over, so the spinner and the retake
            // button stay at the end of the row.
            Text("نتائج مطابقة ✨", modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF5A2A18))
            if (analyzing) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            // Disabled while analyzing, so onRetake cannot fire in the middle of an analysis.
            TextButton(onClick = onRetake, enabled = !analyzing) { Text("إعادة التصوير") }
        }
        // A null summary and a blank one are both hidden: orEmpty turns null into "", and takeIf
        // turns "" or "   " into null, so let is skipped.
        summary.orEmpty().takeIf { it.isNotBlank() }?.let {
            Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(6.dp))
        if (matches.isEmpty()) {
            Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                Text("لم تظهر نتيجة مطابقة بعد. قرّب المنتج داخل الإطار وأعد التصوير.", Modifier.padding(horizontal = 28.dp), textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // The same LazyListState goes to the modifier and to state, so the overscroll effect
            // follows this row's own scrolling.
            LazyRow(
                modifier = Modifier.storeElasticOverscroll(StoreElasticAxis.Horizontal, visualMatchesScrollState),
                state = visualMatchesScrollState,
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                // Only the first 8 matches become cards, so 20 matches give 8 cards and the rest
                // are left to the show-all action.
                val items = matches.take(8)
                // Keys are product codes, so the codes among the shown items must be distinct
                // because LazyRow needs unique keys.
                items(items.size, key = { items[it].code }) {
                    val p = items[it]
                    // Each card has a fixed width of 139 dp, and its lambdas capture p so the
                    // callbacks receive the product that was tapped.
                    StoreProductCard(
                        product = p,
                        currency = currency,
                        showAdd = true,
                        compact = false,
                        modifier = Modifier.width(139.dp),
                        onAdd = { onAdd(p) },
                        onOpen = { onOpenProduct(p) }
                    )
                }
            }
        }
        // Enabled based on the full match list, not only on the 8 shown cards.
        OutlinedButton(
            onClick = onShowAllMatches, enabled = matches.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).height(42.dp),
            shape = RoundedCornerShape(12.dp)
        ) { Text("عرض كل النتائج المطابقة") }
    }
}
