/*
 * The printers page: the saved printers (network port 9100, Bluetooth or Android print), adding
 * and editing one, finding network printers on the local subnet, a test print, the default
 * printer of each use, and deleting a printer.
 */
package com.pelbevex.erp.feature.printers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.feature.purchases.PurchaseAction
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseChips
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import kotlinx.coroutines.launch

/**
 * All state lives in this composable. PrinterStore is read on entry and read again through reload
 * after each save, delete or default change, because nothing here observes the store.
 */
@Composable
fun PrintersScreen(companyName: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var printers by remember { mutableStateOf(PrinterStore.all(context)) }
    var editing by remember { mutableStateOf<PrinterDef?>(null) }
    var deleting by remember { mutableStateOf<PrinterDef?>(null) }
    // IP addresses found by the last network scan. They are held only while the screen is open and
    // are not saved.
    var found by remember { mutableStateOf(listOf<String>()) }
    var scanning by remember { mutableStateOf(false) }
    // The last result of a test print or scan. Once set it stays shown until a later result
    // replaces it.
    var message by remember { mutableStateOf<String?>(null) }
    fun reload() { printers = PrinterStore.all(context) }
    // The add button opens the editor with a new id, a blank name, Network kind, port 9100 and 80
    // mm paper. The blank name makes the editor use its "new printer" title.
    Scaffold(
        containerColor = purchasePage,
        topBar = { PurchasePageBar("الطابعات", onBack) },
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = {
                editing = PrinterDef(PrinterStore.newId(), "", PrinterKind.Network, "", 9100, 80, emptyList())
            }, content = addPrinterButtonContent)
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item(content = headerItemContent)
            message?.let { item { PurchaseNotice(it) } }
            if (printers.isEmpty()) item(content = emptyStateItem)
            // Rows are keyed by printer id, so each row's menu state stays with its printer when
            // the list changes.
            items(printers, key = { it.id }) { p ->
                var menu by remember { mutableStateOf(false) }
                PurchaseCard {
                    Row {
                        Column(Modifier.weight(1f)) {
                            Text(p.name, color = purchaseInk, fontWeight = FontWeight.Bold)
                            Text("${p.kind.title} • ${p.address.ifBlank { "-" }}${if (p.kind == PrinterKind.Network) ":${p.port}" else ""} • ${p.paperMm} مم", color = purchaseMuted)
                        }
                        IconButton(onClick = {
                            scope.launch {
                                // System printers go through systemTest. The other kinds get the
                                // bytes of testReceipt through send. Any exception becomes the
                                // notice, or a generic failure text when it has no message.
                                message = runCatching {
                                    if (p.kind == PrinterKind.System) PrinterEngine.systemTest(context, p, companyName)
                                    else PrinterEngine.send(context, p, PrinterEngine.testReceipt(p, companyName))
                                    "أُرسلت الطباعة التجريبية إلى «${p.name}»."
                                }.getOrElse { it.message ?: "تعذرت الطباعة." }
                            }
                        }) { androidx.compose.material3.Icon(Icons.Default.Print, "طباعة تجريبية") }
                        Box {
                            IconButton(onClick = { menu = true }, content = moreMenuIcon)
                            // Edit opens the editor on the stored printer itself, so saving keeps
                            // its id. Delete only opens the confirmation dialog.
                            DropdownMenu(menu, { menu = false }) {
                                DropdownMenuItem(text = editMenuItemText, leadingIcon = editMenuItemIcon, onClick = { menu = false; editing = p })
                                DropdownMenuItem(text = { Text("حذف") }, leadingIcon = { androidx.compose.material3.Icon(Icons.Default.Delete, null) }, onClick = { menu = false; deleting = p })
                            }
                        }
                    }
                    Text("افتراضية لـ:", color = purchaseMuted)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each use in PrinterUses gets a chip whose selected state is read from
                        // the store at compose time. A tap makes this printer the default for that
                        // use. Tapping an already selected chip sets it again rather than clearing
                        // it.
                        PrinterUses.forEach { use ->
                            val isDefault = PrinterStore.defaultFor(context, use)?.id == p.id
                            FilterChip(isDefault, { PrinterStore.setDefault(context, use, p.id); reload() }, { Text(use) },
                                leadingIcon = if (isDefault) activeStatusIcon else null)
                        }
                    }
                }
            }
            item(content = networkHintItem)
            item {
                PurchaseAction(if (scanning) "جارٍ البحث…" else "ابحث عن طابعات الشبكة", Icons.Default.Radar, Modifier.fillMaxWidth()) {
                    // Ignores taps while a scan is running, so at most one scan is launched from
                    // this button at a time.
                    if (scanning) return@PurchaseAction
                    scanning = true
                    scope.launch {
                        // A failed scan is treated the same as finding nothing.
                        found = runCatching { PrinterEngine.scanNetwork() }.getOrDefault(emptyList())
                        message = if (found.isEmpty()) "لم يُعثر على طابعة تستمع للمنفذ 9100." else "عُثر على ${found.size} طابعة."
                        scanning = false
                    }
                }
            }
            // Keys get an "ip-" prefix so they cannot collide with printer ids in the same list.
            // Tapping an address opens the editor prefilled as a network printer on port 9100.
            items(found, key = { "ip-$it" }) { ip ->
                PurchaseCard(onClick = { editing = PrinterDef(PrinterStore.newId(), "طابعة $ip", PrinterKind.Network, ip, 9100, 80, emptyList()) }) {
                    Text(ip, color = purchaseInk)
                }
            }
        }
    }
    // The paired Bluetooth list is fetched again on each recomposition while the editor is open.
    // Saving stores the printer, closes the editor and reloads the list.
    editing?.let { draft ->
        PrinterEditor(draft, PrinterEngine.pairedBluetooth(context), { editing = null }) { saved ->
            PrinterStore.save(context, saved); editing = null; reload()
        }
    }
    // Confirming removes the printer by id, closes the dialog and reloads the list.
    deleting?.let { p ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = deletePrinterTitle,
            text = { Text("ستُحذف «${p.name}» وتُلغى افتراضياتها.") },
            confirmButton = { TextButton(onClick = { PrinterStore.remove(context, p.id); deleting = null; reload() }, content = deleteConfirmButtonText) },
            dismissButton = { TextButton(onClick = { deleting = null }, content = cancelTextButtonLabel) },
        )
    }
}

/**
 * Fields are remembered with the draft as key, so opening a different draft resets them instead of
 * showing the previous edit. Save needs a name and, except for the System kind, an address. Save
 * stores a copy of the draft, so the id is kept.
 */
@Composable
private fun PrinterEditor(draft: PrinterDef, paired: List<Pair<String, String>>, onDismiss: () -> Unit, onSave: (PrinterDef) -> Unit) {
    var name by remember(draft) { mutableStateOf(draft.name) }
    var kind by remember(draft) { mutableStateOf(draft.kind) }
    var address by remember(draft) { mutableStateOf(draft.address) }
    // The port is held as text. Non-digits are stripped on input, and empty or unparseable text
    // falls back to 9100 on save.
    var port by remember(draft) { mutableStateOf(draft.port.toString()) }
    var paper by remember(draft) { mutableStateOf(draft.paperMm) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (draft.name.isBlank()) "طابعة جديدة" else "تعديل الطابعة") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(name, { name = it }, label = { Text("الاسم") }, singleLine = true)
                // A chip title is mapped back to its kind by the first entry with that title.
                PurchaseChips(PrinterKind.entries.map { it.title }, kind.title, { t -> kind = PrinterKind.entries.first { it.title == t } })
                when (kind) {
                    PrinterKind.Network -> {
                        // Input is trimmed as typed. One address field is shared by every kind, so
                        // switching kind keeps whatever address was last entered.
                        OutlinedTextField(address, { address = it.trim() }, label = { Text("عنوان IP") }, singleLine = true)
                        OutlinedTextField(port, { port = it.filter(Char::isDigit) }, label = { Text("المنفذ") }, singleLine = true)
                    }
                    PrinterKind.Bluetooth ->
                        if (paired.isEmpty()) Text("لا توجد أجهزة بلوتوث مقترنة.", color = purchaseMuted)
                        else PurchaseChips(paired.map { it.first }, paired.firstOrNull { it.second == address }?.first.orEmpty(), { n -> address = paired.first { it.first == n }.second })
                    PrinterKind.System -> Text("تُستخدم نافذة الطباعة في Android.", color = purchaseMuted)
                }
                // Paper sizes are pairs of width in mm and label. A width with no matching entry
                // shows no chip as selected.
                PurchaseChips(PrinterPapers.map { it.second }, PrinterPapers.firstOrNull { it.first == paper }?.second.orEmpty(), { t -> paper = PrinterPapers.first { it.second == t }.first })
            }
        },
        confirmButton = {
            Button(onClick = {
                onSave(draft.copy(name = name.trim(), kind = kind, address = address, port = port.toIntOrNull() ?: 9100, paperMm = paper))
            }, enabled = name.isNotBlank() && (kind == PrinterKind.System || address.isNotBlank())) { Text("حفظ") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
    )
}
