/*
 * The attendance kiosks of the employees app: create a kiosk by name (its link is copied for the
 * kiosk device), list the kiosks the server has and delete one. The list is fetched again after
 * every change through a reload counter.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import kotlinx.coroutines.launch

/**
 * Keeps the new kiosk's name, the error of the last action and a reload counter for as long as the
 * page stays composed. The kiosk list comes from rememberList, so it stays null until the first
 * answer arrives. A failed fetch keeps the rows already shown and only sets loadError.
 */
@Composable
fun KioskAdmin(graph: AppGraph) {
    // The composition's context is only handed to createKiosk.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The create button stays disabled while this is blank, including when it holds only spaces.
    val name = remember { mutableStateOf("") }
    // Takes precedence over loadError in the create card, so a load error only shows while no
    // action error is set.
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    // Because reload.intValue is read here and passed in as a produceState key, any increment of
    // it restarts the fetch.
    val (kiosks, loadError) = rememberList(graph, "/api/v1/employees-app/kiosks", reload.intValue)
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The create card has a fixed key, so it keeps its place ahead of the kiosk rows.
        item("create") {
            PurchaseCard {
                Text("كشك حضور جديد", color = purchaseInk, fontWeight = FontWeight.Bold)
                OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("اسم الكشك") }, singleLine = true)
                // The call runs in the composable's scope, which is cancelled when KioskAdmin
                // leaves the composition.
                Button(enabled = name.value.isNotBlank(), onClick = { scope.launch { createKiosk(graph, name, context, error, reload) } }) { Text("إنشاء ونسخ الرابط") }
                (error.value ?: loadError)?.let { Text(it, color = Bad, fontSize = 12.sp) }
            }
        }
        // Rows are keyed by the server's id, so each card follows its kiosk across reloads; a null
        // list renders no rows.
        items(kiosks.orEmpty(), key = { it.optString("id") }) { k ->
            PurchaseCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(k.optString("name"), Modifier.weight(1f), color = purchaseInk)
                    // Each row launches its own delete and is handed the same reload counter as
                    // the create button.
                    TextButton(onClick = { scope.launch { deleteKiosk(graph, k, reload) } }) { Text("حذف", color = Bad) }
                }
                // optString gives "" for a missing url, so the line shows only when the server
                // sends a non-blank link.
                if (k.optString("url").isNotBlank()) Text(k.optString("url"), color = purchaseMuted, fontSize = 11.sp)
            }
        }
    }
}
