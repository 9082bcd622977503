/*
 * Renders a store admin page that lists customer product questions and lets a manager answer them.
 * Rows come from the store load, and chips come from each question's state, which filters what is
 * shown. Tapping a row stores it in local state. That opens a window whose save action and answer
 * section share the same answer text and the `act` runner, and both can clear the selection.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AccountingWindow
import com.pelbevex.erp.feature.hr.HrList
import com.pelbevex.erp.feature.hr.HrListHeader
import com.pelbevex.erp.feature.hr.HrRow
import com.pelbevex.erp.feature.hr.hrChipKey
import com.pelbevex.erp.feature.hr.hrChipLabel
import com.pelbevex.erp.feature.hr.hrChipMatches
import com.pelbevex.erp.feature.hr.hrChips
import com.pelbevex.erp.feature.purchases.PurchaseInk
import com.pelbevex.erp.feature.purchases.PurchaseMuted

// This part shows the store questions page: it loads the questions, builds the
// product-name lookup, filters the list by the selected chip, and opens an answer panel.
@Composable
private fun StoreQuestionsPage(
    api: StoreAdminApi,
    products: List<Product>,
    canManage: Boolean,
    act: (suspend () -> Any?, String, () -> Unit) -> Unit,
) {
    val load = rememberStoreLoad("questions") {
        // Unanswered questions sort first because false orders before true, and within each group
        // the askedAt strings are compared as text, newest first.
        objects(api.array("/questions")).sortedWith(compareBy<JSONObject> { str(it, "answer").isNotBlank() }.thenByDescending { str(it, "askedAt") })
    }
    // Product code (upper case) to the Arabic name, falling back to the code itself.
    val names = remember(products) { products.associate { it.code.uppercase() to it.arabicName.ifBlank { it.code } } }
    // The chip starts at the key that the chip helpers treat as the match-all option.
    var chip by remember { mutableStateOf("الكل") }
    var opened by remember { mutableStateOf<JSONObject?>(null) }
    // Chip counts are rebuilt only when the loaded rows change, while the filtered list below is
    // recomputed on every recomposition.
    val chips = remember(load.rows) { hrChips(load.rows, ::questionState) }
    val shown = load.rows.filter { hrChipMatches(chip, questionState(it)) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        StoreLoadState(load)
        HrListHeader("", {}, "", chips, hrChipLabel(chips, chip), { chip = hrChipKey(it) }, null)
        // Rows are keyed by questionId, and the empty message is blank while loading so it cannot
        // appear before data arrives. A row's last line shows the answer when one exists,
        // otherwise the asked time.
        HrList(shown, { str(it, "questionId") }, if (load.loading) "" else "لا توجد أسئلة بعد.") { q ->
            HrRow(str(q, "question"), (names[str(q, "productCode").uppercase()] ?: str(q, "productCode")) + " • " + str(q, "displayName"), str(q, "answer").ifBlank { "" }.let { if (it.isBlank()) storeWhen(str(q, "askedAt")) else "الرد: $it" }, stateText = questionState(q), stateIcon = Icons.Default.HelpOutline) { opened = q }
        }
    }
    // The answer window exists only while a question is selected, and setting opened to null
    // removes it.
    opened?.let { q ->
        val answer = remember(q) { mutableStateOf(str(q, "answer")) }
        val answerAfter = remember { mutableStateOf<String?>(null) }
        // Saving is enabled only when canManage is true, and it receives a callback that clears
        // the selection.
        AccountingWindow("سؤال عن ${names[str(q, "productCode").uppercase()] ?: str(q, "productCode")}", { opened = null }, "حفظ الرد", canManage, false, { saveAnswer(act, answer, answerAfter, api, q, load) { opened = null } }) {
            AccountingSection("السؤال") { Text(str(q, "question"), color = PurchaseInk, fontSize = 15.sp); Text("${str(q, "displayName")} • ${storeWhen(str(q, "askedAt"))}", color = PurchaseMuted, fontSize = 12.sp) }
            AccountingSection("الرد") { answerSection(answer, canManage, act, api, q, load, answerAfter) { opened = null } }
        }
    }
}
