/*
 * Shows one tenant's suppliers from a cached sync snapshot, refreshes that snapshot from the
 * repository, narrows it with a free-text search, and lets users with manage rights create, edit
 * or trash suppliers. SuppliersScreen holds all screen state: the snapshot, the query, a loading
 * flag, which dialog is open, and one notice message. Every repository call that succeeds replaces
 * the whole snapshot with the result it returns, and every failure writes its error text into the
 * notice. SupplierEditorDialog only gathers and checks form input, then hands a Supplier back
 * through onSave, so saving and closing stay with the caller. Deletion must pass the
 * sensitive-action gate before the repository is called.
 */
package com.pelbevex.erp.feature.suppliers

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContactPhone
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.security.rememberSensitiveActionGate
import com.pelbevex.erp.core.security.SensitiveActionKind
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.feature.common.FormSection
import com.pelbevex.erp.feature.common.ErpTextField
import com.pelbevex.erp.feature.common.ModernFormDialog
import com.pelbevex.erp.feature.common.ResponsiveFieldRow
import com.pelbevex.erp.feature.common.PelbevexModuleSkeleton
import com.pelbevex.erp.feature.common.hasPermission
import com.pelbevex.erp.feature.purchases.PurchaseEmpty
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.formatPurchaseAmount
import com.pelbevex.erp.feature.purchases.purchaseDanger
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import com.pelbevex.erp.feature.purchases.purchaseWarning

import kotlinx.coroutines.launch

/**
 * Screen entry point; onBack is only passed to the top bar, and all data access goes through
 * graph.nativeSyncRepository for the user's tenant.
 */
@Composable
fun SuppliersScreen(
    graph: AppGraph,
    user: AuthUser?,
    onBack: () -> Unit,
) {
    // A null user gives an empty tenant id, which refresh treats as "nothing to load".
    val tenantId = user?.tenantId.orEmpty()
    val scope = rememberCoroutineScope()
    // Keyed on tenantId, so a tenant change re-reads the cached snapshot at once instead of
    // showing the previous tenant's list; the snapshot may be null until data exists, which the
    // list below shows as a skeleton.
    var snapshot by remember(tenantId) { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenantId)) }
    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Supplier?>(null) }
    var creating by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<Supplier?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Messages from the gate go to the same notice bar as repository errors.
    val sensitiveActionGate = rememberSensitiveActionGate(graph, SensitiveActionKind.SENSITIVE_OPERATION) { message = it }
    // canView only hides the list area; canManage is true for system or tenant owners even without
    // the approve permission, and it controls the add button, card taps and delete buttons.
    val canView = hasPermission(user, "CanViewPurchases")
    val canManage = user?.isSystemOwner == true ||
        user?.isTenantOwner == true ||
        hasPermission(user, "CanApprovePurchaseOrder")

    // Forces a server refresh; the loading check stops a second request from starting while one is
    // in flight, and the refresh button is disabled for the same flag.
    fun refresh() {
        if (loading || tenantId.isBlank()) return
        loading = true
        scope.launch {
            // On success the whole snapshot is replaced; on failure the old snapshot stays on
            // screen and only the notice changes.
            runCatching { graph.nativeSyncRepository.snapshot(tenantId, true) }
                .onSuccess { snapshot = it }
                .onFailure { message = it.message ?: "تعذر تحديث الموردين." }
            // Runs after either outcome, so the refresh button is enabled again even when the call
            // failed.
            loading = false
        }
    }

    // Runs once on first composition and again whenever the tenant changes, each time going
    // through the same guards as a manual refresh.
    LaunchedEffect(tenantId) { refresh() }

    // Recomputed only when the snapshot or query changes. The query is trimmed and matched
    // case-insensitively as a substring of code, both names, phone or tax number; e.g. " 050 "
    // becomes "050" and keeps any supplier whose phone contains it. A blank query keeps every
    // supplier, and a null snapshot yields an empty list.
    val suppliers = remember(snapshot, query) {
        val normalized = query.trim()
        snapshot?.suppliers.orEmpty().filter { supplier ->
            normalized.isBlank() ||
                supplier.code.contains(normalized, ignoreCase = true) ||
                supplier.arabicName.contains(normalized, ignoreCase = true) ||
                supplier.englishName.contains(normalized, ignoreCase = true) ||
                supplier.phone.contains(normalized, ignoreCase = true) ||
                supplier.taxNumber.contains(normalized, ignoreCase = true)
        }
    }

    Scaffold(
        containerColor = purchasePage,
        topBar = {
            PurchasePageBar(
                title = "الموردون",
                onBack = onBack,
                actions = {
                    IconButton(onClick = { refresh() }, enabled = !loading) {
                        Icon(Icons.Default.Refresh, contentDescription = "تحديث")
                    }
                },
            )
        },
        floatingActionButton = {
            if (canManage) {
                // The add button sits in its own Scaffold slot, so it still appears for managers
                // even when the content area shows the no-permission text.
                ExtendedFloatingActionButton(
                    text = { Text("إضافة مورد") },
                    icon = { Icon(Icons.Default.Add, contentDescription = null) },
                    onClick = { creating = true },
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.surface,
                )
            }
        },
    ) { padding ->
        if (!canView) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("لا تملك صلاحية عرض المشتريات والموردين.")
            }
            // Ends the content lambda early so neither the search bar nor the list is built
            // without view rights.
            return@Scaffold
        }

        Column(Modifier.fillMaxSize().padding(padding)) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                shape = RoundedCornerShape(50),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Row(
                    modifier = Modifier.padding(start = 12.dp, end = 4.dp).height(46.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.Search, contentDescription = null, tint = purchaseMuted, modifier = Modifier.size(19.dp))
                    Spacer(Modifier.width(8.dp))
                    // decorationBox draws the placeholder only while the query is empty and must
                    // call inner() so the typed text is drawn at all.
                    BasicTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        textStyle = TextStyle(color = purchaseInk, fontSize = 14.sp),
                        decorationBox = { inner ->
                            if (query.isEmpty()) {
                                Text(
                                    "ابحث بالاسم أو الكود أو الهاتف أو الرقم الضريبي",
                                    color = purchaseMuted,
                                    fontSize = 13.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            inner()
                        },
                    )
                    // The clear button appears only when there is text, and clearing it shows the
                    // whole list again through the filter above.
                    if (query.isNotEmpty()) {
                        IconButton(onClick = { query = "" }, modifier = Modifier.size(36.dp)) {
                            Icon(Icons.Default.Close, contentDescription = null, tint = purchaseMuted, modifier = Modifier.size(18.dp))
                        }
                    }
                }
            }
            // Shows the latest status or error text from refresh, save, delete or the gate.
            PurchaseNotice(message)

            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 90.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An empty filtered list has two meanings: no snapshot yet shows a one-row
                // skeleton, while a loaded snapshot shows an empty message that depends on whether
                // a search is active.
                if (suppliers.isEmpty()) {
                    item {
                        if (snapshot == null) {
                            PelbevexModuleSkeleton(Modifier.fillMaxWidth(), blocks = 1)
                        } else {
                            PurchaseEmpty(if (query.isBlank()) "لا يوجد موردون بعد." else "لا يوجد مورد مطابق للبحث.")
                        }
                    }
                }
                // Items are keyed by supplier code, so codes must be unique within the list for
                // LazyColumn to keep rows apart.
                items(suppliers, key = { it.code }) { supplier ->
                    Card(
                        Modifier.fillMaxWidth().clickable(enabled = canManage) { editing = supplier },
                        shape = RoundedCornerShape(20.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.background),
                        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Circular avatar holding the supplier's initial.
                            Box(
                                modifier = Modifier
                                    .size(42.dp)
                                    .clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.secondaryContainer),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Uses the first character of the Arabic name, uppercased where
                                // the script has case; an empty name falls back to a fixed letter.
                                Text(
                                    text = supplier.arabicName.firstOrNull()?.uppercaseChar()?.toString() ?: "م",
                                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                // Falls back to the code when the Arabic name is blank, so every
                                // card has a title.
                                Text(supplier.arabicName.ifBlank { supplier.code }, color = purchaseInk, style = MaterialTheme.typography.titleMedium)
                                // Blank parts are dropped before joining, so code "S-001" with no
                                // phone shows "S-001" without a trailing separator.
                                Text(listOf(supplier.code, supplier.phone).filter { it.isNotBlank() }.joinToString(" • "), color = purchaseMuted, style = MaterialTheme.typography.bodySmall)
                                Text("الرقم الضريبي: ${supplier.taxNumber.ifBlank { "-" }}", color = purchaseMuted, style = MaterialTheme.typography.bodySmall)
                            }
                            // A balance above zero is drawn in the warning colour; zero or
                            // negative balances use the normal ink colour.
                            Text(formatPurchaseAmount(supplier.balance), color = if (supplier.balance > 0) purchaseWarning else purchaseInk, style = MaterialTheme.typography.labelLarge)
                            if (canManage) {
                                // Only picks the supplier for the confirm dialog; nothing is
                                // removed until the user confirms there.
                                IconButton(onClick = { deleting = supplier }, modifier = Modifier.size(38.dp)) {
                                    Icon(Icons.Default.Delete, contentDescription = "حذف", tint = purchaseDanger)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // One dialog serves both modes: a set editing value means edit, otherwise creating opened it
    // for a new supplier. The suggested code is derived from the current snapshot's suppliers on
    // each recomposition.
    if (creating || editing != null) {
        SupplierEditorDialog(
            source = editing,
            suggestedCode = graph.nativeSyncRepository.nextSupplierCode(snapshot?.suppliers.orEmpty()),
            onDismiss = { creating = false; editing = null },
            onSave = { supplier ->
                if (editing == null && snapshot?.suppliers.orEmpty().any { it.code == supplier.code }) {
                    message = "كود المورد مستخدم لمورد آخر."
                    return@SupplierEditorDialog
                }
                scope.launch {
                    // The repository upserts by code, so a new and an edited supplier save alike.
                    runCatching { graph.nativeSyncRepository.saveSupplier(tenantId, supplier) }
                        .onSuccess {
                            // The dialog closes only after a successful save, so on failure it
                            // stays open with the user's input while the error appears in the
                            // screen notice.
                            snapshot = it
                            message = "تم حفظ المورد."
                            creating = false
                            editing = null
                        }
                        .onFailure { message = it.message ?: "تعذر حفظ المورد." }
                }
            },
        )
    }

    // Confirmation dialog shown while a supplier is marked for deletion; dismissing or cancelling
    // only clears that mark.
    deleting?.let { supplier ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("حذف المورد") },
            text = { Text("هل تريد نقل ${supplier.arabicName.ifBlank { supplier.code }} إلى سلة المهملات؟ يمكنك استعادته خلال 60 يومًا.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        sensitiveActionGate("حذف المورد") {
                            // The mark is cleared before the request starts, so the dialog closes
                            // at once and the result shows only in the notice bar.
                            deleting = null
                            scope.launch {
                                // The returned snapshot replaces the current one so the row
                                // disappears from the list.
                                runCatching { graph.nativeSyncRepository.deleteSupplier(tenantId, supplier) }
                                    .onSuccess { updated ->
                                        snapshot = updated
                                        message = "تم نقل المورد إلى سلة المهملات."
                                    }
                                    .onFailure { message = it.message ?: "تعذر حذف المورد." }
                            }
                        }
                    },
                ) {
                    Text("حذف")
                }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("إلغاء") } },
        )
    }
}

/**
 * Form dialog for one supplier: with a source it edits that supplier with its code locked, without
 * one it starts from the suggested code and a zero balance. Confirm checks that code and Arabic
 * name are filled and that the balance parses as a number, then passes a trimmed Supplier to
 * onSave; otherwise it shows an error banner inside the dialog.
 */
@Composable
private fun SupplierEditorDialog(
    source: Supplier?,
    suggestedCode: String,
    onDismiss: () -> Unit,
    onSave: (Supplier) -> Unit,
) {
    // Every field is keyed on source, so opening a different supplier resets the form;
    // suggestedCode is not a key, so a new suggestion never overwrites a code already typed.
    var code by remember(source) { mutableStateOf(source?.code ?: suggestedCode) }
    var arabicName by remember(source) { mutableStateOf(source?.arabicName.orEmpty()) }
    var englishName by remember(source) { mutableStateOf(source?.englishName.orEmpty()) }
    var phone by remember(source) { mutableStateOf(source?.phone.orEmpty()) }
    var taxNumber by remember(source) { mutableStateOf(source?.taxNumber.orEmpty()) }
    // Balance is kept as text for editing and only parsed on confirm; a new supplier starts at
    // "0".
    var balance by remember(source) { mutableStateOf(source?.balance?.toString().orEmpty().ifBlank { "0" }) }
    // Not keyed on source, and the shown code only ever sets it, so once shown the banner stays
    // until the dialog leaves composition.
    var error by remember { mutableStateOf<String?>(null) }

    ModernFormDialog(
        title = if (source == null) "إضافة مورد" else "تعديل المورد",
        subtitle = "نموذج مورد سريع وواضح يحافظ على مسار المزامنة الحالي.",
        icon = Icons.Default.LocalShipping,
        onDismiss = onDismiss,
        onConfirm = {
            val parsedBalance = balance.toDoubleOrNull()
            when {
                code.isBlank() || arabicName.isBlank() -> error = "كود المورد والاسم العربي مطلوبان."
                parsedBalance == null -> error = "الرصيد غير صالح."
                else -> onSave(Supplier(code.trim(), arabicName.trim(), englishName.trim(), phone.trim(), taxNumber.trim(), parsedBalance))
            }
        },
        confirmText = if (source == null) "إضافة واعتماد" else "حفظ التغييرات",
    ) {
        FormSection("البيانات الأساسية", Icons.Default.Badge) {
            // The code is editable only when creating, and the change lambda ignores input during
            // an edit as well, because the code is what identifies the supplier when it is saved
            // or deleted.
            ErpTextField(code, { if (source == null) code = it }, "كود المورد", enabled = source == null, leadingIcon = Icons.Default.Tag)
            ResponsiveFieldRow(
                first = { ErpTextField(arabicName, { arabicName = it }, "الاسم العربي", leadingIcon = Icons.Default.Business) },
                second = { ErpTextField(englishName, { englishName = it }, "الاسم الإنجليزي", leadingIcon = Icons.Default.Translate) },
            )
        }
        FormSection("التواصل والضريبة", Icons.Default.ContactPhone) {
            ErpTextField(phone, { phone = it }, "رقم الهاتف", leadingIcon = Icons.Default.Phone)
            ErpTextField(taxNumber, { taxNumber = it }, "الرقم الضريبي", leadingIcon = Icons.Default.ReceiptLong)
        }
        FormSection("الرصيد", Icons.Default.AccountBalanceWallet) {
            // Free text here; an invalid number is caught only when the user confirms.
            ErpTextField(balance, { balance = it }, "الرصيد", leadingIcon = Icons.Default.Payments)
        }
        // Banner for the dialog's own validation error, drawn below the form sections.
        error?.let {
            Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.errorContainer) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Default.ErrorOutline, contentDescription = null, tint = MaterialTheme.colorScheme.onErrorContainer)
                    Text(text = it, color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
