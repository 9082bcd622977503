/*
 * Renders the body of a product-picker sheet and converts a date and time entry into an offset
 * timestamp string. The picker does not own its state. It reads and writes the search text and the
 * open flag through MutableState objects that the caller supplies, so typing updates the caller's
 * query and picking or closing hides the sheet. The rows are shown exactly as given, because
 * nothing here filters them by the query.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.feature.purchases.PurchaseSearchBox
import com.pelbevex.erp.feature.purchases.purchaseBlue
import com.pelbevex.erp.feature.purchases.purchaseBorder
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

// Sheet content for picking a product: a title, a search box, the product rows and a close button.
@Composable
fun ColumnScope.storeProductFieldLambda11(
    rows: List<Product>,
    onPick: (Product) -> Unit,
    qDelegate: MutableState<String>,
    openDelegate: MutableState<Boolean>,
) {
    // Delegating to the caller's MutableState means every write here recomposes whoever else reads
    // that state.
    var q by qDelegate
    var open by openDelegate
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("اختر المنتج", color = purchaseInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        PurchaseSearchBox(q, { q = it }, "ابحث بالاسم أو الكود", background = purchasePage)
        // The weight with fill = false lets the list shrink to its content but never push the
        // close button off the sheet when the rows are many.
        LazyColumn(Modifier.weight(1f, fill = false)) {
            // With an empty list the items call below adds nothing, so only the placeholder
            // appears.
            if (rows.isEmpty()) item { EmptyState() }
            // LazyColumn requires unique keys, so product codes must not repeat within rows; on a
            // tap, onPick runs before the sheet closes.
            items(rows, key = { it.code }) { p ->
                Column(Modifier.fillMaxWidth().clickable { onPick(p); open = false }.padding(vertical = 12.dp)) {
                    Row {
                        Text(p.name, color = purchaseInk, fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        Text("تكلفة ${p.cost.egp()}", color = purchaseBlue, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    }
                    Text("${p.code} • رصيد ${p.stock}", color = purchaseMuted, fontSize = 12.sp)
                }
                HorizontalDivider(color = purchaseBorder)
            }
        }
        TextButton({ open = false }, Modifier.align(Alignment.End)) { Text("إغلاق") }
    }
}

// "2026-07-06" + "14:30" → ISO offset date-time in the device's zone; a blank time means midnight,
// and "" is returned when the date or time doesn't parse
private fun isoAt(date: String, time: String): String = try {
    val d = LocalDate.parse(date)
    // LocalTime.parse needs two-digit hours, so "9:30" throws and the function returns "".
    val t = LocalTime.parse(time.ifBlank { "00:00" })
    // In a UTC+3 zone, "2026-07-06" with "14:30" yields "2026-07-06T14:30+03:00", because zero
    // seconds are omitted.
    LocalDateTime.of(d, t).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()
} catch (_: Throwable) { "" }
