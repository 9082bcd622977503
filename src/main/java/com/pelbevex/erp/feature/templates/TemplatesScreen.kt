/*
 * Document templates: the library of the company's templates and the built-in ones by document
 * group (sales, POS, inventory, purchases, labels, finance) with a live paper preview, and the
 * designer that edits one template (paper, accent, font, logo, QR, VAT and bank lines, notes),
 * saves it through NativeSyncRepository.saveDocumentTemplate, makes it the default of its type,
 * prints a sample or deletes it.
 */
package com.pelbevex.erp.feature.templates

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.DocumentTemplate
import kotlinx.coroutines.launch
import java.time.Instant

/** The document types each library tab shows; "Library" and "Designer" show all of them. */
internal fun typesOfTab(tab: String): List<DocInfo> = when (tab) {
    "Sales" -> DocInfos.filter { it.party == "العميل" && it.kind == DocKind.Items }
    "Purchases" -> DocInfos.filter { it.party == "المورد" && it.kind == DocKind.Items }
    "Inventory" -> DocInfos.filter { it.kind == DocKind.Stock }
    "Labels" -> DocInfos.filter { it.kind == DocKind.Label }
    "Finance" -> DocInfos.filter { it.kind == DocKind.Voucher || it.kind == DocKind.Statement }
    "Pos" -> DocInfos.filter { it.kind == DocKind.Items && it.party == "العميل" }
    else -> DocInfos
}

/**
 * Each pair is a tab key and its chip title. The key is what typesOfTab matches and what `current`
 * holds. "Designer" has no chip, which is why the screen maps it to "Library".
 */
private val Tabs = listOf("Library" to "المكتبة", "Sales" to "المبيعات", "Pos" to "نقاط البيع", "Purchases" to "المشتريات",
    "Inventory" to "المخزون", "Labels" to "الملصقات", "Finance" to "المالية")

/**
 * Draws either the designer or the library, depending on `editing`. The library shows a heading
 * per document type, with the company's own templates first and the built-in ones after them.
 * `snapshot` is the single source of both lists. It is refreshed by the cache, by the observed
 * flow and by whatever save or delete returns.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TemplatesScreen(graph: AppGraph, user: AuthUser?, tab: String, onBack: () -> Unit) {
    // With no signed-in user the tenant id is an empty string, and the repository calls below
    // still receive it.
    val tenant = user?.tenantId.orEmpty()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // peekSnapshot gives a value at once, so the first frame can draw before the cached load
    // below. Because this remember has no key, a tenant change keeps the old snapshot until the
    // effect replaces it.
    var snapshot by remember { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    // Keyed on `tab` so a new navigation argument resets the selected chip. "Designer" has no chip
    // of its own and falls back to the library.
    var current by remember(tab) { mutableStateOf(if (tab == "Designer") "Library" else tab) }
    // Null means the library is shown. Otherwise it holds the working copy the designer edits, and
    // nothing is stored until onSave runs.
    var editing by remember { mutableStateOf<DocumentTemplate?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // The cached snapshot is loaded first, and a failure there leaves the peeked value in place.
    // Then collect suspends and keeps applying every emitted snapshot until the tenant changes or
    // the screen leaves composition.
    LaunchedEffect(tenant) {
        runCatching { graph.nativeSyncRepository.cachedSnapshot(tenant) }.onSuccess { snapshot = it }
        graph.nativeSyncRepository.observeSnapshots(tenant).collect { snapshot = it }
    }
    val company = user?.companyName.orEmpty()
    val own = snapshot?.documentTemplates.orEmpty()
    // The POS tab lists only templates whose paper is thermal, both own and built-in.
    val thermalOnly = current == "Pos"
    // Makes the company name and brand available as composition locals to everything inside the
    // Scaffold, including the previews and printing.
    CompositionLocalProvider(LocalCompanyName provides company, LocalCompanyBrand provides companyBrand(snapshot)) {
        // The back arrow first leaves the designer, and only calls onBack when the library is
        // showing.
        Scaffold(topBar = {
            TopAppBar(
                title = { Text(if (editing != null) "مصمم القوالب" else "قوالب المستندات") },
                navigationIcon = { IconButton(onClick = { if (editing != null) editing = null else onBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع") } },
            )
        }) { padding ->
            Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Tapping the message dismisses it.
                message?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.clickable { message = null }) }
                // Copied into a local because a delegated `var` cannot be smart-cast to non-null.
                val t = editing
                if (t != null) {
                    // Edits replace `editing`. Save stamps updatedAt with the current ISO instant.
                    // On success it adopts the returned snapshot, closes the designer and reports
                    // the name; on failure the designer stays open with the error. isOwn compares
                    // templateNo, so a built-in copy with a fresh number gets no delete button.
                    Designer(t, company, onChange = { editing = it }, onSave = { saved ->
                        scope.launch {
                            runCatching { graph.nativeSyncRepository.saveDocumentTemplate(tenant, saved.copy(updatedAt = Instant.now().toString())) }
                                .onSuccess { snapshot = it; editing = null; message = "حُفظ القالب ${saved.name}." }
                                .onFailure { message = it.message ?: "تعذر حفظ القالب." }
                        }
                    }, onDelete = { gone ->
                        scope.launch {
                            // Mirrors save: on success it takes the returned snapshot and closes
                            // the designer, and on failure it keeps the designer open with the
                            // message.
                            runCatching { graph.nativeSyncRepository.deleteDocumentTemplate(tenant, gone) }
                                .onSuccess { snapshot = it; editing = null; message = "حُذف القالب ${gone.name}." }
                                .onFailure { message = it.message ?: "تعذر حذف القالب." }
                        }
                    }, onPrint = { sample ->
                        scope.launch { message = printDocument(context, sample, sampleDoc(sample, company).withBrand(companyBrand(snapshot))) }
                    }, isOwn = own.any { it.templateNo == t.templateNo })
                    // Ends the Column content here so the library is not drawn beneath the
                    // designer.
                    return@Column
                }
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Tabs.forEach { (key, title) -> FilterChip(selected = current == key, onClick = { current = key }, label = { Text(title) }) }
                }
                // Built-in templates are rebuilt on every recomposition and are matched to types
                // by documentType.
                val standard = DocumentTemplate.standardDefaults()
                typesOfTab(current).forEach { info ->
                    val mine = own.filter { it.documentType == info.type }
                    // Outside the POS tab every built-in of the type is kept; on the POS tab only
                    // thermal ones are kept.
                    val builtIn = standard.filter { it.documentType == info.type && (!thermalOnly || paperInfo(it.paperSize).thermal) }
                    // Only the POS tab skips a type, and only when it has neither thermal own
                    // templates nor thermal built-ins. On other tabs the heading is always drawn,
                    // even with no cards under it.
                    if (thermalOnly && mine.none { paperInfo(it.paperSize).thermal } && builtIn.isEmpty()) return@forEach
                    Text(info.type, fontWeight = FontWeight.Bold, color = Color(info.tint))
                    (mine.filter { !thermalOnly || paperInfo(it.paperSize).thermal } + builtIn).forEach { tpl ->
                        val isOwn = tpl in mine
                        // Own templates are edited as they are. A built-in is copied under the
                        // next free TPL number. That copy is the default only when the company has
                        // no template of this type yet.
                        Card(Modifier.fillMaxWidth().clickable {
                            // Example: if the company holds TPL-004 and TPL-010, a tapped built-in
                            // opens as TPL-011.
                            editing = if (isOwn) tpl else tpl.copy(templateNo = nextTemplateNo(own), isDefault = mine.isEmpty())
                        }) {
                            Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(tpl.name, fontWeight = FontWeight.SemiBold)
                                    // Blank parts are dropped before joining, so a non-default or
                                    // built-in card shows no trailing separator. "الافتراضي"
                                    // appears only on the company's own templates.
                                    Text(listOf(paperInfo(tpl.paperSize).title, if (isOwn) "قالب الشركة" else "قالب جاهز", if (tpl.isDefault && isOwn) "الافتراضي" else "")
                                        .filter { it.isNotBlank() }.joinToString(" • "), style = MaterialTheme.typography.bodySmall)
                                }
                                // The print button builds its sample from this template and the
                                // company name the button passes in.
                                TemplatePrintButton(snapshot, tpl.documentType, paperInfo(tpl.paperSize).thermal) { c -> sampleDoc(tpl, c) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The next free TPL-nnn number among the company's templates. */
internal fun nextTemplateNo(own: List<DocumentTemplate>): String {
    // Numbers that do not parse after removing "TPL-" are ignored, and an empty list gives 0.
    // Example: TPL-007, TPL-012 and "X1" give 12, then TPL-013.
    val max = own.mapNotNull { it.templateNo.removePrefix("TPL-").toIntOrNull() }.maxOrNull() ?: 0
    // padStart only pads up to three digits, so 7 becomes TPL-007 while 1000 stays TPL-1000.
    return "TPL-" + (max + 1).toString().padStart(3, '0')
}

/**
 * Holds no template state of its own. Each control builds a copy through t.copy and hands it to
 * onChange, and the caller feeds the result back as `t`. Only `selected` is local: the preview
 * section picked by a tap, starting at "header".
 */
@Composable
private fun Designer(
    t: DocumentTemplate,
    company: String,
    onChange: (DocumentTemplate) -> Unit,
    onSave: (DocumentTemplate) -> Unit,
    onDelete: (DocumentTemplate) -> Unit,
    onPrint: (DocumentTemplate) -> Unit,
    isOwn: Boolean,
) {
    var selected by remember { mutableStateOf("header") }
    // The preview is drawn from the current `t`, so every change shows at once. The key its last
    // lambda receives becomes `selected`.
    TemplatePaper(t, company, 320.dp, Modifier.fillMaxWidth(), selected) { selected = it }
    OutlinedTextField(t.name, { onChange(t.copy(name = it)) }, Modifier.fillMaxWidth(), label = { Text("اسم القالب") }, singleLine = true)
    Text("الورق", fontWeight = FontWeight.SemiBold)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Papers.forEach { p -> FilterChip(selected = t.paperSize == p.key, onClick = { onChange(t.copy(paperSize = p.key)) }, label = { Text(p.title) }) }
    }
    Text("اللون", fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The accent comes from this fixed list. The comparison ignores case, so a stored
        // lowercase hex still highlights its chip.
        listOf("#1D5FA8", "#15803D", "#B91C1C", "#B45309", "#6D28D9", "#1F2937").forEach { hex ->
            FilterChip(selected = t.accentHex.equals(hex, true), onClick = { onChange(t.copy(accentHex = hex)) },
                label = { Text("■", color = hexColor(hex)) })
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("حجم الخط ${t.fontSize}", Modifier.weight(1f))
        // Each button clamps only in its own direction, keeping sizes within 8 to 16. Example:
        // minus at 8 stays 8, and a stored 20 drops to 19.
        OutlinedButton(onClick = { onChange(t.copy(fontSize = (t.fontSize - 1).coerceAtLeast(8))) }) { Text("−") }
        OutlinedButton(onClick = { onChange(t.copy(fontSize = (t.fontSize + 1).coerceAtMost(16))) }) { Text("+") }
    }
    Toggle("شعار الشركة", t.showCompanyLogo) { onChange(t.copy(showCompanyLogo = it)) }
    Toggle("رمز QR", t.showQr) { onChange(t.copy(showQr = it)) }
    Toggle("تفاصيل الضريبة", t.showVatDetails) { onChange(t.copy(showVatDetails = it)) }
    Toggle("الحسابات البنكية", t.showBankAccounts) { onChange(t.copy(showBankAccounts = it)) }
    Toggle("القالب الافتراضي لهذا المستند", t.isDefault) { onChange(t.copy(isDefault = it)) }
    OutlinedTextField(t.headerNote, { onChange(t.copy(headerNote = it)) }, Modifier.fillMaxWidth(), label = { Text("ملاحظة الرأس") })
    OutlinedTextField(t.footerNote, { onChange(t.copy(footerNote = it)) }, Modifier.fillMaxWidth(), label = { Text("ملاحظة التذييل") })
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Disabled while the name is blank. The working copy is saved with all unsaved edits.
        Button(onClick = { onSave(t) }, enabled = t.name.isNotBlank()) { Text("حفظ") }
        // Prints the working copy as it stands, so a sample can be printed before saving.
        OutlinedButton(onClick = { onPrint(t) }) { Text("طباعة تجريبية") }
        // Delete appears only for templates already in the company's list.
        if (isOwn) OutlinedButton(onClick = { onDelete(t) }) { Text("حذف") }
    }
}

/**
 * The label takes the free width and pushes the switch to the row's end.
 */
@Composable
private fun Toggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(on, onChange)
    }
}
