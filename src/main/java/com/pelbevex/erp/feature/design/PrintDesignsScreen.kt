/*
 * Print designs (cards, flyers, packaging, certificates, menus…): the company's designs kept as
 * MfgPrintDesigns records whose Data field holds the design JSON. A new design starts from a kind
 * of PrintDesignCatalog filled with the brand kit; the studio tabs pick a look, edit the texts and
 * free texts, insert a photo or logo, and price the job, which files a print order.
 */
package com.pelbevex.erp.feature.design

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.BrandKit
import com.pelbevex.erp.data.model.PrintDesignCatalog
import com.pelbevex.erp.data.model.PrintOrders
import com.pelbevex.erp.data.model.SyncedRecord
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * This table name is used both to create new design records and to read saved ones from the
 * snapshot.
 */
private const val DesignsTable = "MfgPrintDesigns"

/** Appends [element] to the design, selects it and reports the change. */
internal fun insertTabAdd(elements: JSONArray, onSelect: (String) -> Unit, onChange: () -> Unit, element: JSONObject) {
    // The element is appended to the JSON array in place. onChange runs last so the redraw sees
    // both the new element and its selection.
    elements.put(element)
    // An element without an Id selects the empty string.
    onSelect(element.optString("Id"))
    onChange()
}

/**
 * Opens a new design of [kind] in the studio: the kind's sample filled with the brand kit, look
 * [index] applied, and the Texts tab shown first.
 */
internal fun startFrom(
    brandKit: JSONObject,
    editing: MutableState<SyncedRecord>,
    editingIsNew: MutableState<Boolean>,
    startTab: MutableState<StudioTab>,
    kind: String,
    index: Int,
) {
    // The look is applied with withTexts false, so the sample's texts from the brand kit are kept.
    val data = BrandKit.sample(kind, brandKit)
    PrintKit.apply(data, index, withTexts = false)
    // The record exists only in editing until the studio saves it.
    editing.value = SyncedRecord.create(DesignsTable)
        .with("Name", PrintDesignCatalog.kind(kind).title)
        .with("Kind", kind)
        .with("Data", data.toString())
    // Marking it new hides the delete button in the studio.
    editingIsNew.value = true
    startTab.value = StudioTab.Texts
}

/**
 * A missing or malformed Data value yields an empty object, so the preview falls back to its
 * default colours and sizes.
 */
private fun designData(record: SyncedRecord): JSONObject = runCatching { JSONObject(record["Data"]) }.getOrElse { JSONObject() }

/** The design's front: the special kinds through PrintSpecial, the others as colour, texts and elements. */
@Composable
private fun DesignPreview(data: JSONObject, version: Int, modifier: Modifier) {
    Canvas(modifier) {
        // data is changed in place, so reading version ties the draw block to the counter, and
        // bumping the counter is what triggers a redraw.
        version.hashCode()
        drawIntoCanvas { canvas ->
            val c = canvas.nativeCanvas
            // A missing or unparsable colour falls back to the given default.
            fun color(key: String, fallback: Int) = runCatching { android.graphics.Color.parseColor(data.optString(key)) }.getOrDefault(fallback)
            val primary = color("Primary", android.graphics.Color.DKGRAY)
            val secondary = color("Secondary", android.graphics.Color.LTGRAY)
            val ink = color("Ink", android.graphics.Color.WHITE)
            // The font name is ignored; only the heavy flag chooses bold or the default face.
            val face = { _: String, heavy: Boolean -> if (heavy) android.graphics.Typeface.DEFAULT_BOLD else android.graphics.Typeface.DEFAULT }
            // When PrintSpecial.front returns false, the generic front below is drawn.
            if (!PrintSpecial.front(c, data, data.optString("Kind"), size.width, size.height, primary, secondary, ink, face)) {
                c.drawColor(primary)
                val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = ink; textAlign = android.graphics.Paint.Align.CENTER }
                // Texts start at 30% of the height. The first non-blank one is 11% of the height
                // and bold, the rest are 6%, and each line moves down 1.5 × its size. At 300
                // pixels high the second line sits at 90 + 49.5 = 139.5.
                var y = size.height * 0.3f
                PrintDesignCatalog.textKeys.map { data.optString(it) }.filter { it.isNotBlank() }.forEachIndexed { i, text ->
                    paint.textSize = size.height * if (i == 0) 0.11f else 0.06f
                    paint.isFakeBoldText = i == 0
                    c.drawText(text, size.width / 2f, y, paint); y += paint.textSize * 1.5f
                }
                val elements = PrintKit.elements(data)
                for (i in 0 until elements.length()) {
                    // Entries that are not objects are skipped.
                    val e = elements.optJSONObject(i) ?: continue
                    // X and Y are fractions of the canvas, and a missing value places the element
                    // at the centre.
                    val x = e.optDouble("X", 0.5).toFloat() * size.width
                    val ey = e.optDouble("Y", 0.5).toFloat() * size.height
                    if (e.optString("Kind") == "image") {
                        // Size scales both sides of the fit box, defaulting to 0.4. An image that
                        // cannot be decoded is skipped.
                        DesignImages.decode(e.optString("ImageData"))?.let { DesignImages.drawFit(c, it, x, ey, size.width * e.optDouble("Size", 0.4).toFloat(), size.height * e.optDouble("Size", 0.4).toFloat()) }
                    } else {
                        // A TextScale of 0.6, the default, gives 7% of the height; 1.2 gives 14%.
                        paint.textSize = size.height * 0.07f * e.optDouble("TextScale", 0.6).toFloat() / 0.6f
                        paint.color = runCatching { android.graphics.Color.parseColor(e.optString("TextColor", "#FFFFFF")) }.getOrDefault(ink)
                        // The paint is shared across elements, so size, colour and bold are set
                        // again for each one.
                        paint.isFakeBoldText = e.optBoolean("Bold")
                        c.drawText(e.optString("Text"), x, ey, paint)
                    }
                }
                // The logo is drawn last, on top of everything, fitted in a box 20% of the canvas
                // centred at 15% of each side.
                DesignImages.decode(data.optString("LogoData"))?.let { DesignImages.drawFit(c, it, size.width * 0.15f, size.height * 0.15f, size.width * 0.2f, size.height * 0.2f) }
            }
        }
    }
}

/** [section] opens a catalogue group ("" shows all kinds). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrintDesignsScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit, section: String = "") {
    // Without a user, the tenant is the empty string.
    val tenant = user?.tenantId.orEmpty()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The peeked snapshot lets the screen draw at once; the effect below then replaces it with the
    // cached snapshot and later updates.
    var snapshot by remember { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    val editing = remember { mutableStateOf(SyncedRecord.create(DesignsTable)) }
    val editingIsNew = remember { mutableStateOf(false) }
    var open by remember { mutableStateOf(false) }
    val tab = remember { mutableStateOf(StudioTab.Templates) }
    var message by remember { mutableStateOf<String?>(null) }
    // The effect restarts when the tenant changes, and collect keeps updating snapshot while the
    // screen stays composed.
    LaunchedEffect(tenant) {
        runCatching { graph.nativeSyncRepository.cachedSnapshot(tenant) }.onSuccess { snapshot = it }
        graph.nativeSyncRepository.observeSnapshots(tenant).collect { snapshot = it }
    }
    // The brand kit comes from its table; when there is none, an empty kit carries the company
    // name.
    val kit = BrandKit.of(snapshot?.records?.rows(BrandKit.TABLE).orEmpty()) ?: BrandKit.empty(user?.companyName.orEmpty())
    // Designs are listed in descending UpdatedAt order.
    val designs = snapshot?.records?.rows(DesignsTable).orEmpty().sortedByDescending { it["UpdatedAt"] }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(if (open) editing.value["Name"] else "تصميم المطبوعات") },
            navigationIcon = { IconButton(onClick = { if (open) open = false else onBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع") } },
        )
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Tapping the message clears it.
            message?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.clickable { message = null }) }
            if (!open) {
                Text("ابدأ تصميمًا جديدًا", fontWeight = FontWeight.Bold)
                // A blank section shows every kind; otherwise a kind matches by its group or its
                // own key.
                val kinds = PrintDesignCatalog.kinds.filter { section.isBlank() || it.group == section || it.key == section }
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    kinds.forEach { k -> OutlinedButton(onClick = { StartFromAction(k, kit, editing, editingIsNew, tab)(); open = true }) { Text(k.title) } }
                }
                Text("تصاميمي", fontWeight = FontWeight.Bold)
                if (designs.isEmpty()) Text("لا توجد تصاميم بعد.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                designs.forEach { r ->
                    Card(Modifier.fillMaxWidth().clickable { editing.value = r; editingIsNew.value = false; tab.value = StudioTab.Texts; open = true }) {
                        Row(Modifier.padding(10.dp)) {
                            // Version 0 is passed and the data is parsed afresh from the record,
                            // so the thumbnail shows the last saved state.
                            DesignPreview(designData(r), 0, Modifier.fillMaxWidth(0.3f).aspectRatio(1.6f))
                            Column(Modifier.padding(start = 10.dp)) {
                                Text(r["Name"], fontWeight = FontWeight.SemiBold)
                                Text(PrintDesignCatalog.kind(r["Kind"]).title, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            } else {
                DesignStudio(editing, editingIsNew.value, tab, kit, onSave = { record ->
                    scope.launch {
                        /**
                         * UpdatedAt is stamped on save. On success the returned snapshot replaces
                         * the list and the design stops being new.
                         */
                        runCatching { graph.nativeSyncRepository.saveRecord(tenant, record.with("UpdatedAt", SyncedRecord.nowStamp())) }
                            .onSuccess { snapshot = it; editingIsNew.value = false; message = "حُفظ التصميم." }
                            .onFailure { message = it.message ?: "تعذر الحفظ." }
                    }
                }, onDelete = { record ->
                    scope.launch {
                        /**
                         * The studio closes only after the delete succeeds; on failure it stays
                         * open with a message.
                         */
                        runCatching { graph.nativeSyncRepository.deleteRecord(tenant, record) }
                            .onSuccess { snapshot = it; open = false }
                            .onFailure { message = it.message ?: "تعذر الحذف." }
                    }
                }, onOrder = { order ->
                    scope.launch {
                        // The order is stored as its own record, separate from the design.
                        runCatching { graph.nativeSyncRepository.saveRecord(tenant, order) }
                            .onSuccess { snapshot = it; message = "أُرسل طلب الطباعة ${order.code}." }
                            .onFailure { message = it.message ?: "تعذر إنشاء طلب الطباعة." }
                    }
                })
            }
        }
    }
    context.hashCode()
}

@Composable
private fun DesignStudio(
    editing: MutableState<SyncedRecord>,
    isNew: Boolean,
    tab: MutableState<StudioTab>,
    kit: JSONObject,
    onSave: (SyncedRecord) -> Unit,
    onDelete: (SyncedRecord) -> Unit,
    onOrder: (SyncedRecord) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val record = editing.value
    // data is parsed once per record key and then edited in place. Because a save keeps the key,
    // the edits survive.
    val data = remember(record.key) { designData(record) }
    val version = remember { mutableIntStateOf(0) }
    var selected by remember { mutableStateOf<String?>(null) }
    // Every edit reports through onChange, which only bumps version and so drives the preview
    // redraw.
    val onChange = { version.intValue++; Unit }
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { insertPhoto(context, uri, PrintKit.elements(data), { selected = it }, onChange) }
    }
    val logo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { loadLogo(data, onChange, context, uri) }
    }
    Box(Modifier.fillMaxWidth().background(Color(0xFFEDEDED))) {
        // The preview ratio is L / W, defaulting to 90 / 50 = 1.8, with W at least 1 and the
        // result clamped to 0.4–2.5. An A4 L 210 with W 297 gives 0.71.
        DesignPreview(data, version.intValue, Modifier.fillMaxWidth().aspectRatio((data.optDouble("L", 90.0) / data.optDouble("W", 50.0).coerceAtLeast(1.0)).toFloat().coerceIn(0.4f, 2.5f)))
    }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        StudioTab.entries.forEach { t -> FilterChip(selected = tab.value == t, onClick = { tab.value = t }, label = { Text(t.title) }) }
    }
    // The kind stored in the design data wins over the record's Kind.
    val kind = data.optString("Kind", record["Kind"])
    when (tab.value) {
        // Both tabs list the looks. Templates also replaces the texts, while Look keeps them. At
        // least one button is shown even when the count is 0.
        StudioTab.Templates, StudioTab.Look -> Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (0 until PrintKit.count(kind).coerceAtLeast(1)).forEach { i ->
                OutlinedButton(onClick = { PrintKit.apply(data, i, withTexts = tab.value == StudioTab.Templates); onChange() }) { Text(PrintKit.look(kind, i).title) }
            }
        }
        StudioTab.Texts -> {
            PrintDesignCatalog.textKeys.forEach { key ->
                var v by remember(record.key, key) { mutableStateOf(data.optString(key)) }
                OutlinedTextField(v, { v = it; data.put(key, it); onChange() }, Modifier.fillMaxWidth(), label = { Text(key) })
            }
            FreeTextsCard(data, selected, { selected = it }, version.intValue, onChange)
        }
        StudioTab.Insert -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { photo.launch("image/*") }) { Text("صورة") }
            OutlinedButton(onClick = { logo.launch("image/*") }) { Text("الشعار") }
        }
        StudioTab.Pack, StudioTab.Size -> {
            listOf("L" to "الطول (مم)", "W" to "العرض (مم)", "H" to "الارتفاع (مم)").forEach { (k, label) ->
                var v by remember(record.key, k) { mutableStateOf(data.optDouble(k, 0.0).toString()) }
                // Text that does not parse stays in the field but is not written to the design.
                OutlinedTextField(v, { v = it; it.toDoubleOrNull()?.let { d -> data.put(k, d); onChange() } }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
            }
        }
        StudioTab.Price -> {
            // The pricing inputs are local to this tab and are not saved with the design.
            var qty by remember { mutableStateOf("1000") }
            var unit by remember { mutableStateOf("0.25") }
            var setup by remember { mutableStateOf("0") }
            OutlinedTextField(qty, { qty = it }, Modifier.fillMaxWidth(), label = { Text("الكمية") }, singleLine = true)
            OutlinedTextField(unit, { unit = it }, Modifier.fillMaxWidth(), label = { Text("سعر القطعة") }, singleLine = true)
            OutlinedTextField(setup, { setup = it }, Modifier.fillMaxWidth(), label = { Text("تكلفة التجهيز") }, singleLine = true)
            // Unparsable inputs count as 0 in the total.
            val total = PrintOrders.total(qty.toDoubleOrNull() ?: 0.0, unit.toDoubleOrNull() ?: 0.0, setup.toDoubleOrNull() ?: 0.0)
            Text("الإجمالي ${String.format(Locale.US, "%.2f", total)}", fontWeight = FontWeight.Bold)
            // Ordering needs a quantity above 0. The order stores the inputs as typed, the total
            // to two decimals, and the design's key as DesignRef.
            Button(enabled = (qty.toDoubleOrNull() ?: 0.0) > 0, onClick = {
                onOrder(SyncedRecord.create("DesignPrintOrders").with("Name", record["Name"]).with("Kind", PrintDesignCatalog.kind(kind).title)
                    .with("Quantity", qty).with("UnitPrice", unit).with("Setup", setup).with("Total", String.format(Locale.US, "%.2f", total))
                    .with("DesignRef", record.key))
            }) { Text("طلب طباعة") }
        }
    }
    // The name is reset from the record whenever a different design key is shown.
    var name by remember(record.key) { mutableStateOf(record["Name"]) }
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("اسم التصميم") }, singleLine = true)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The saved copy also replaces editing, so the studio keeps working on the record that was
        // sent, with the same key.
        Button(onClick = { onSave(record.with("Name", name).with("Kind", kind).with("Data", data.toString()).also { editing.value = it }) }) { Text("حفظ") }
        // Delete is hidden for a design that has never been saved.
        if (!isNew) OutlinedButton(onClick = { onDelete(record) }) { Text("حذف") }
    }
    kit.length()
}
