/*
 * Company profiles: multi-page PDF profiles of the company (a cover and pages such as about,
 * services, team, figures, clients and contact), kept as DesignProfiles records whose Data field
 * holds the profile JSON. The list shows each profile's cover with its page count and a share
 * button; the editor has the cover, the pages and a page-by-page preview drawn by ProfileArt.
 */
package com.pelbevex.erp.feature.design

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.SyncedRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Each record keeps the profile name in Name, the profile JSON in Data and the save time in
 * UpdatedAt.
 */
private const val ProfilesTable = "DesignProfiles"

/** The page kinds a profile can hold; [PageType.hasItems] pages list "head|detail" lines. */
internal val PageTypes = listOf(
    PageType("about", "من نحن", false),
    PageType("services", "خدماتنا", true, "الخدمة|وصفها"),
    PageType("team", "فريق العمل", true, "الاسم|المنصب"),
    PageType("stats", "بالأرقام", true, "الرقم|ما يعنيه"),
    PageType("clients", "عملاؤنا", true, "اسم العميل"),
    PageType("projects", "أعمالنا", true, "المشروع|وصفه"),
    PageType("values", "قيمنا", true, "القيمة|شرحها"),
    PageType("contact", "تواصل معنا", true, "الوسيلة|القيمة"),
)

/** The page kind of [key], the first kind for an unknown key. */
internal fun pageType(key: String): PageType = PageTypes.firstOrNull { it.key == key } ?: PageTypes.first()

/** The content pages of a profile (the cover is not among them). */
internal fun pages(data: JSONObject): JSONArray = data.optJSONArray("Pages") ?: JSONArray().also { data.put("Pages", it) }

/** The non-blank item lines of a page. */
internal fun items(page: JSONObject): List<String> = page.optString("Items").lines().map { it.trim() }.filter { it.isNotEmpty() }

/** Page [index] of the profile (0 = cover), drawn by ProfileArt at the view's size. */
@Composable
internal fun ProfilePageView(data: JSONObject, index: Int, modifier: Modifier = Modifier, version: Int = 0) {
    Canvas(modifier) {
        // Referencing version makes the draw lambda capture it. Compose then builds a new lambda
        // when the version changes, and the canvas redraws even though the profile JSON is the
        // same, mutated object.
        version.hashCode()
        // Draws at the canvas's pixel size.
        drawIntoCanvas { ProfileArt.draw(it.nativeCanvas, data, index, size.width, size.height) }
    }
}

/** Writes the profile's PDF to the cache and opens the share sheet. */
internal suspend fun shareProfilePdf(context: Context, data: JSONObject, name: String) {
    // The PDF is built and written on the IO dispatcher, and the share intent is started back on
    // the caller's dispatcher.
    val file = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "shared").apply { mkdirs() }
        // Each run of characters that are not letters, digits, "_" or "-" becomes one "_", and a
        // blank name becomes "profile". For example, "My profile v2" gives "My_profile_v2.pdf". An
        // existing file with that name is overwritten.
        File(dir, name.ifBlank { "profile" }.replace(Regex("[^\\p{L}\\p{N}_-]+"), "_") + ".pdf").apply { writeBytes(ProfileArt.pdf(data)) }
    }
    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    // The read grant lets the receiving app open the content URI.
    val send = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** The share button of a profile row. */
internal fun CompanyProfileRowClick(scope: CoroutineScope, context: Context, data: JSONObject, record: SyncedRecord) =
    SharePdfAction(scope, context, data, record)()

/**
 * When parsing Data throws, the record is treated as an empty profile instead of failing.
 */
private fun dataOf(record: SyncedRecord): JSONObject = runCatching { JSONObject(record["Data"]) }.getOrElse { JSONObject() }

/**
 * The screen shows the list while editing is null and the editor otherwise. The back arrow first
 * closes the editor and only then leaves the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompanyProfilesScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    val tenant = user?.tenantId.orEmpty()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var snapshot by remember { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    var editing by remember { mutableStateOf<SyncedRecord?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // A failing cache read is ignored, and observing still starts. Every emitted snapshot then
    // replaces the current one.
    LaunchedEffect(tenant) {
        runCatching { graph.nativeSyncRepository.cachedSnapshot(tenant) }.onSuccess { snapshot = it }
        graph.nativeSyncRepository.observeSnapshots(tenant).collect { snapshot = it }
    }
    // The list shows the newest profiles first.
    val rows = snapshot?.records?.rows(ProfilesTable).orEmpty().sortedByDescending { it["UpdatedAt"] }
    val open = editing
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (open == null) "البروفايل التعريفي" else open["Name"].ifBlank { "بروفايل جديد" }) },
                navigationIcon = { IconButton(onClick = { if (open != null) editing = null else onBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع") } },
            )
        },
        floatingActionButton = {
            if (open == null && user != null) FloatingActionButton(onClick = {
                editing = SyncedRecord.create(ProfilesTable).with("Name", user.companyName)
                    .with("Data", JSONObject().put("Company", user.companyName).put("Pages", JSONArray()).toString())
            }) { Icon(Icons.Default.Add, "بروفايل جديد") }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Tapping the message dismisses it.
            message?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.clickable { message = null }) }
            if (open == null) {
                if (rows.isEmpty()) Text("لا توجد ملفات تعريفية بعد.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                rows.forEach { r ->
                    Card(Modifier.fillMaxWidth().clickable { editing = r }) { CompanyProfileRowContent(dataOf(r), scope, context, r) }
                }
            } else {
                // Saving stamps UpdatedAt, and a successful save or delete closes the editor.
                // isNew is true for a profile from the add button that has not been stored yet,
                // and it hides the delete button.
                ProfileEditor(open, onSave = { record ->
                    scope.launch {
                        runCatching { graph.nativeSyncRepository.saveRecord(tenant, record.with("UpdatedAt", SyncedRecord.nowStamp())) }
                            .onSuccess { snapshot = it; editing = null; message = "حُفظ البروفايل." }
                            .onFailure { message = it.message ?: "تعذر الحفظ." }
                    }
                }, onDelete = { record ->
                    scope.launch {
                        runCatching { graph.nativeSyncRepository.deleteRecord(tenant, record) }
                            .onSuccess { snapshot = it; editing = null }
                            .onFailure { message = it.message ?: "تعذر الحذف." }
                    }
                }, isNew = rows.none { it.key == open.key })
            }
        }
    }
}

@Composable
private fun ProfileEditor(record: SyncedRecord, onSave: (SyncedRecord) -> Unit, onDelete: (SyncedRecord) -> Unit, isNew: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The profile JSON is parsed once per record key and then edited in place. Nothing reaches the
    // record until Save, so leaving with the back arrow drops the edits.
    val data = remember(record.key) { dataOf(record) }
    // The counter is read below and passed to the previews, so in-place JSON edits recompose the
    // editor and redraw the pages.
    val version = remember { mutableIntStateOf(0) }
    // The profile name is kept apart from the JSON and is merged in only on Save.
    var name by remember(record.key) { mutableStateOf(record["Name"]) }
    var tab by remember { mutableStateOf(ProfileTab.Cover) }
    fun changed() { version.intValue++ }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        ProfileTab.entries.forEach { t -> FilterChip(selected = tab == t, onClick = { tab = t }, label = { Text(t.title) }) }
    }
    version.intValue
    when (tab) {
        ProfileTab.Cover -> {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("اسم البروفايل") }, singleLine = true)
            listOf("Company" to "اسم الشركة", "Tagline" to "الشعار النصي", "Year" to "سنة التأسيس").forEach { (key, label) ->
                var v by remember(record.key, key) { mutableStateOf(data.optString(key)) }
                OutlinedTextField(v, { v = it; data.put(key, it); changed() }, Modifier.fillMaxWidth(), label = { Text(label) })
            }
            Text("الألوان", style = MaterialTheme.typography.labelLarge)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // There is one chip per catalogue style, labelled with its first entry. Picking a
                // chip stores its index as Theme and removes any Primary key. A profile without a
                // Theme shows the first chip as selected.
                com.pelbevex.erp.data.model.PrintDesignCatalog.styles.forEachIndexed { i, s ->
                    FilterChip(selected = data.optInt("Theme", 0) == i, onClick = { data.remove("Primary"); data.put("Theme", i); changed() }, label = { Text(s[0]) })
                }
            }
        }
        ProfileTab.Pages -> {
            // pages stores an empty array in the profile when none exists, so this is the live
            // array inside the profile, and adds and removals edit the profile directly.
            val list = pages(data)
            for (i in 0 until list.length()) {
                // An entry that is not an object is skipped, but the numbering still follows the
                // array index.
                val p = list.optJSONObject(i) ?: continue
                // An unknown or missing Type falls back to the first kind, which has no item
                // lines.
                val type = pageType(p.optString("Type"))
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("${i + 1}. ${p.optString("Title").ifBlank { type.title }}", style = MaterialTheme.typography.titleSmall)
                        // The keys include the page object, so when a removal shifts pages up,
                        // each field reloads the text of the page that moved into its slot.
                        var title by remember(record.key, p, "t") { mutableStateOf(p.optString("Title")) }
                        OutlinedTextField(title, { title = it; p.put("Title", it); changed() }, Modifier.fillMaxWidth(), label = { Text("العنوان") }, singleLine = true)
                        var body by remember(record.key, p, "b") { mutableStateOf(p.optString("Body")) }
                        OutlinedTextField(body, { body = it; p.put("Body", it); changed() }, Modifier.fillMaxWidth(), label = { Text("النص") }, minLines = 2)
                        if (type.hasItems) {
                            var its by remember(record.key, p, "i") { mutableStateOf(p.optString("Items")) }
                            OutlinedTextField(its, { its = it; p.put("Items", it); changed() }, Modifier.fillMaxWidth(), label = { Text("العناصر، سطر لكل عنصر: ${type.itemHint}") }, minLines = 3)
                        }
                        // JSONArray.remove shifts every later page down by one.
                        OutlinedButton(onClick = { list.remove(i); changed() }) { Text("حذف الصفحة") }
                    }
                }
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A new page starts with only its Type, so its title falls back to the kind's
                // title.
                PageTypes.forEach { t -> OutlinedButton(onClick = { list.put(JSONObject().put("Type", t.key)); changed() }) { Text("+ ${t.title}") } }
            }
        }
        // The range is inclusive because index 0 is the cover. Three content pages therefore give
        // four previews.
        ProfileTab.Preview -> for (i in 0..pages(data).length()) {
            ProfilePageView(data, i, Modifier.fillMaxWidth().aspectRatio(ProfileArt.RATIO), version.intValue)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A blank profile name falls back to the company name.
        Button(onClick = { onSave(record.with("Name", name.ifBlank { data.optString("Company") }).with("Data", data.toString())) }) { Text("حفظ") }
        OutlinedButton(onClick = {
            scope.launch {
                // The PDF is built from the current, possibly unsaved, profile data. Any failure
                // shows a toast.
                runCatching { shareProfilePdf(context, data, name) }
                    .onFailure { Toast.makeText(context, it.message ?: "تعذر إنشاء PDF.", Toast.LENGTH_SHORT).show() }
            }
        }) { Text("PDF") }
        // Delete is offered only for profiles that are already stored.
        if (!isNew) OutlinedButton(onClick = { onDelete(record) }) { Text("حذف") }
    }
}
