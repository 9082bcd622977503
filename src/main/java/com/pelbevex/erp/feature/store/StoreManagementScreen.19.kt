/*
 * Loads the store's reviews, sorts them by their createdAt string in descending order, and shows
 * them in an HrList filtered by a rating chip. The load result feeds three derived values: the
 * chip set, the filtered rows and an overall average. Tapping a row sets deleting. The
 * confirmation dialog then runs deleteReview through act, which on success clears deleting and
 * reloads the list.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.StarRate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.feature.hr.HrList
import com.pelbevex.erp.feature.hr.HrListHeader
import com.pelbevex.erp.feature.hr.HrRow
import com.pelbevex.erp.feature.hr.hrChipKey
import com.pelbevex.erp.feature.hr.hrChipLabel
import com.pelbevex.erp.feature.hr.hrChipMatches
import com.pelbevex.erp.feature.hr.hrChips
import com.pelbevex.erp.feature.hr.hrInt
import com.pelbevex.erp.feature.purchases.getPurchaseMuted
import org.json.JSONObject
import java.util.Locale

// Review list with a star-rating filter; managers can delete a review after confirming.
@Composable
private fun StoreReviewsPage(api: StoreAdminApi, products: List<Product>, canManage: Boolean, act: (suspend () -> Unit, String, () -> Unit) -> Unit) {
    val load = rememberStoreLoad("reviews") { api.array("/reviews").objects().sortedByDescending { it.optString("createdAt") } }
    // Keys are uppercased with Locale.ROOT so the lookup in each row, which uppercases the same
    // way, ignores case. A blank Arabic name falls back to the code. If codes repeat, associate
    // keeps the last product.
    val names = remember(products) { products.associate { it.code.uppercase(Locale.ROOT) to it.arabicName.ifBlank { it.code } } }
    var chip by remember { mutableStateOf("الكل") }
    var deleting by remember { mutableStateOf<JSONObject?>(null) }
    // Chip labels and the filter on the next line must build the same string from the rating. A
    // missing rating reads as 0 and gives its own chip.
    val chips = remember(load.rows) { hrChips(load.rows) { "${it.optInt("rating")} نجوم" } }
    val shown = load.rows.filter { hrChipMatches(chip, "${it.optInt("rating")} نجوم") }
    // The empty check avoids the NaN that averaging an empty list would give. The average uses
    // unclamped ratings, e.g. 5, 4 and 3 give 4.0.
    val average = if (load.rows.isEmpty()) 0.0 else load.rows.map { it.optInt("rating") }.average()
    Column(Modifier.fillMaxSize()) {
        StoreLoadState(load)
        HrListHeader("", { }, "", chips, hrChipLabel(chips, chip), { chip = hrChipKey(it) }, null)
        HrList(shown, { it.str("reviewId") }, if (load.loading) "" else "لا توجد مراجعات بعد.", {
            // Locale.US keeps a dot as the decimal separator, e.g. "4.0".
            if (load.rows.isNotEmpty()) item("avg") { Text("${load.rows.size.hrInt()} مراجعة • المتوسط ${String.format(Locale.US, "%.1f", average)} من 5", Modifier.padding(horizontal = 4.dp), color = getPurchaseMuted(), fontSize = 12.sp) }
        }) { rating ->
            val score = rating.optInt("rating").coerceIn(0, 5)
            // The score is clamped, so 7 draws ★★★★★ and 3 draws ★★★☆☆. Only managers get a tap
            // action.
            HrRow(names[rating.str("productCode").uppercase(Locale.ROOT)] ?: rating.str("productCode"), "${"★".repeat(score)}${"☆".repeat(5 - score)} • ${rating.str("displayName")}", rating.str("comment"), null, storeWhen(rating.str("createdAt")), null, null, Icons.Default.StarRate, if (canManage) ({ deleting = rating }) else null)
        }
    }
    // The dialog stays open until act's success callback clears deleting. The quoted comment is
    // cut to 160 characters.
    deleting?.let { rating -> AlertDialog(onDismissRequest = { deleting = null }, confirmButton = { TextButton(onClick = { act({ deleteReview(api, rating) }, "حُذفت المراجعة.") { deleting = null; load.reload() } }) { Text(deleteConfirmLabel()) } }, dismissButton = { TextButton(onClick = { deleting = null }) { Text(deleteDismissLabel()) } }, title = { Text(deleteTitleLabel()) }, text = { Text("«${rating.str("comment").take(160)}»\n\nتُحذف من صفحة المنتج في المتجر. استخدمها للمراجعات المسيئة فقط.") }) }
}
