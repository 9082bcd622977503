/*
 * Renders the decision learning screens: a searchable lesson library, a lesson page, and a guided
 * question tree that ends in recommended tools and lessons. All lessons come from DecisionLibrary,
 * and tool ids are resolved through DecisionCatalog.of. A tool id the catalog does not know leaves
 * its row, title part or button out of the screen. LibraryPage and LessonPage pass lesson keys and
 * tool ids outward through callbacks and keep no shared state. GuidePage keeps its own stack of
 * visited tree nodes, and the last node on that stack decides what is drawn.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.data.model.DecisionCatalog
import com.pelbevex.erp.data.model.DecisionLesson
import com.pelbevex.erp.data.model.DecisionLibrary
import com.pelbevex.erp.data.model.LessonBlock
import com.pelbevex.erp.ui.theme.pelbevexSearchColors
import com.pelbevex.erp.ui.theme.toned

/* ============================================================================
 *  DECISION LEARNING CENTER — مكتبة الطرق + الدليل الموجّه + شاشة الدرس
 *    • كل درس يُبنى من blocks (عنوان/فقرة/نقاط/خطوات/صيغة/جدول/مثال/ملاحظة/استخدامات) → عرض مرتّب.
 *    • الدليل: شجرة أسئلة عن نوع القرار → طريقة + درس.
 * ========================================================================== */
@Composable
internal fun LibraryPage(onLesson: (String) -> Unit, onGuide: () -> Unit) {
    // Holds the raw text as typed, so the field shows exactly what the user entered. Filtering
    // uses the trimmed copy below.
    var query by remember { mutableStateOf("") }
    // Trimming first makes a whitespace-only query count as blank. For example, "   " becomes "",
    // so every lesson is listed and the guide card stays visible.
    val q = query.trim()
    // Does a case-insensitive substring match against each lesson's searchText. A blank query
    // skips the test and keeps every lesson in library order.
    val shown = DecisionLibrary.lessons
        .filter { q.isBlank() || it.searchText.contains(q, ignoreCase = true) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp, 6.dp, 12.dp, 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The search field and guide card share one fixed-key item, so the field remains in the
        // list even when no lesson matches.
        item(key = "head") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = query, onValueChange = { query = it }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(), placeholder = { Text("ابحث في الطرق والمفاهيم…") },
                    leadingIcon = { Icon(Icons.Default.Search, null) }, shape = RoundedCornerShape(50),
                    colors = pelbevexSearchColors())
                // The guide card appears only when no query is active. As soon as a non-blank
                // search is typed, the card is removed and results start right under the field.
                if (q.isBlank()) {
                    Surface(onClick = onGuide, modifier = Modifier.fillMaxWidth(), color = DecInk,
                        shape = RoundedCornerShape(16.dp)) {
                        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("🤔 محتار تستخدم أي طريقة؟", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                                Text("أجب عن سؤالين بسيطين عن قرارك واعرف الطريقة المناسبة + درسها.",
                                    fontSize = 12.5.sp, color = decSoft, style = MaterialTheme.typography.bodyMedium)
                            }
                            Icon(Icons.Default.Explore, null, modifier = Modifier.size(24.dp))
                        }
                    }
                }
            }
        }
        // Sections follow the order of DecisionLibrary.groups, not the order of the lessons. A
        // lesson whose group is missing from that list never appears here, even when it matches
        // the query.
        DecisionLibrary.groups.forEach { group ->
            val grouped = shown.filter { it.group == group }
            // A group with no matching lessons gets neither a header nor rows.
            if (grouped.isNotEmpty()) {
                // The "g-" prefix keeps header keys apart from lesson keys. Lesson keys are used
                // unprefixed, so they must be unique across all groups, because LazyColumn rejects
                // duplicate keys.
                item(key = "g-$group") { DecTitle(group, modifier = Modifier.padding(top = 6.dp)) }
                items(grouped, key = { it.key }) {
                    // animateItem lets rows slide in or out as the filter adds or removes them
                    // between recompositions.
                    Column(Modifier.animateItem()) { DecRow(it.title, it.summary, methodIcon(it.tool), onClick = { onLesson(it.key) }) }
                }
            }
        }
        // The empty-state message sits below the header item, so the search field stays on screen
        // to edit the query.
        if (shown.isEmpty()) item(key = "none") {
            Text("لا توجد نتائج.", color = DecMuted, modifier = Modifier.padding(14.dp).animateItem())
        }
    }
}

/**
 * Draws a formula on a sand-coloured card, with an optional plain-language explanation under it.
 */
@Composable
private fun FormulaBox(expr: String, meaning: String) {
    Surface(color = DecSand, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Forcing left-to-right layout here keeps the expression's alignment and its operator
            // order from being mirrored inside a right-to-left screen. The textDirection in the
            // style also fixes how mixed characters are ordered within the line.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Text(expr, modifier = Modifier.fillMaxWidth(),
                    style = TextStyle(fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, color = DecInk,
                        textDirection = TextDirection.Ltr, lineHeight = 22.sp))
            }
            // A blank meaning drops the second line completely rather than leaving an empty gap.
            if (meaning.isNotBlank()) Text(meaning, color = DecMuted, fontSize = 12.5.sp, lineHeight = 19.sp)
        }
    }
}

/**
 * Maps each LessonBlock variant to its own styling. LessonPage calls this once per block, in list
 * order, inside a single card.
 */
@Composable
internal fun LessonBlockView(b: LessonBlock) {
    when (b) {
        is LessonBlock.H -> Text(b.text, color = DecInk, fontWeight = FontWeight.ExtraBold, fontSize = 15.5.sp,
            modifier = Modifier.padding(top = 6.dp))
        is LessonBlock.P -> Text(b.text, color = DecInk, fontSize = 14.sp, lineHeight = 23.sp)
        is LessonBlock.Bullets -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            b.items.forEach { Text("• $it", color = DecInk, fontSize = 13.5.sp, lineHeight = 21.sp) }
        }
        is LessonBlock.Steps -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Step badges are numbered from the zero-based index plus one, so the first item shows
            // "1".
            b.items.forEachIndexed { i, s ->
                Row(verticalAlignment = Alignment.Top) {
                    Surface(color = MaterialTheme.colorScheme.primary, shape = RoundedCornerShape(50),
                        modifier = Modifier.size(22.dp)) {
                        Box(contentAlignment = Alignment.Center) {
                            Text((i + 1).toString(), color = MaterialTheme.colorScheme.surface,
                                fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(s, color = DecInk, fontSize = 13.5.sp, lineHeight = 21.sp, modifier = Modifier.weight(1f))
                }
            }
        }
        is LessonBlock.Formula -> FormulaBox(b.expr, b.meaning)
        is LessonBlock.Table -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A table is drawn as one card per row instead of a grid. The first cell becomes the
            // bold title, and each later cell is labelled with the header in the same column.
            b.rows.forEach { row ->
                Surface(color = DecSand, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // firstOrNull keeps an empty row from throwing; that row shows an empty
                        // title and no labelled lines.
                        Text(row.firstOrNull().orEmpty(), color = DecInk, fontWeight = FontWeight.Bold,
                            fontSize = 13.5.sp)
                        // Here i counts from the second cell, so the label comes from header[i +
                        // 1]. For example, row ["A","5","7"] with header ["Name","Cost","Time"]
                        // gives "Cost: 5" and "Time: 7". A missing header cell yields ": 5".
                        row.drop(1).forEachIndexed { i, v ->
                            val head = b.header.getOrNull(i + 1).orEmpty()
                            Text("$head: $v", color = DecMuted,
                                fontSize = 12.5.sp, lineHeight = 19.sp)
                        }
                    }
                }
            }
        }
        is LessonBlock.Example -> Surface(color = toExample(), shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Calculate, null, modifier = Modifier.size(18.dp), tint = DecAccent)
                    Spacer(Modifier.width(6.dp))
                    Text(b.title, color = DecAccent, fontWeight = FontWeight.Bold, fontSize = 13.5.sp)
                }
                b.lines.forEach { Text(it, color = DecInk, fontSize = 13.sp, lineHeight = 20.sp) }
            }
        }
        is LessonBlock.Note -> Surface(color = DecSand, shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth()) {
            Text(b.text, color = DecInk, fontSize = 13.sp, lineHeight = 20.sp, modifier = Modifier.padding(12.dp))
        }
        is LessonBlock.Uses -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("كيف يخدم الإدارات", color = DecInk, fontWeight = FontWeight.ExtraBold, fontSize = 13.5.sp)
            // Each item is destructured into a department name and a description, and shown as
            // "department: description".
            b.items.forEach { (dept, how) ->
                Row(verticalAlignment = Alignment.Top) {
                    Icon(Icons.Default.Apartment, null, tint = DecGood, modifier = Modifier.size(17.dp).padding(top = 2.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("$dept: $how", color = DecInk, fontSize = 13.sp, lineHeight = 20.sp,
                        modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Gives Example blocks their own tint through toned, separate from the sand colour used by notes,
 * tables and formulas.
 */
@Composable private fun toExample() = toned(0xFFE8F0FAL)

@Composable
internal fun LessonPage(lesson: DecisionLesson, onTool: (String) -> Unit, onLesson: (String) -> Unit) {
    // Related lessons are those in the same group except the current one, capped at four and kept
    // in library order. The remember key recomputes the list only when a different lesson is
    // shown.
    val related = remember(lesson) { DecisionLibrary.lessons.filter { it.group == lesson.group && it.key != lesson.key }.take(4) }
    LazyColumn(Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp, 6.dp, 12.dp, 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The summary item puts the lesson's group, summary and, if it has one, a tool shortcut
        // before the body.
        item(key = "sum") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(lesson.group, color = DecMuted, fontSize = 12.sp)
                Text(lesson.summary, color = DecInk, fontSize = 14.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold)
                // The same tool button also appears after the body (see the "tool" item). A lesson
                // without a tool shows neither.
                lesson.tool?.let { ToolButton(it, onTool) }
            }
        }
        // Every block is composed inside one item and card, so a long lesson scrolls as a single
        // unit instead of item by item.
        item(key = "body") { DecCard {
            lesson.blocks.forEach { LessonBlockView(it) }
        } }
        lesson.tool?.let { tool -> item(key = "tool") { ToolButton(tool, onTool) } }
        // The whole related section, header included, is left out when the group has no other
        // lessons.
        if (related.isNotEmpty()) {
            item(key = "rel") { DecTitle("دروس مرتبطة", modifier = Modifier.padding(top = 6.dp).animateItem()) }
            // The "r-" prefix keeps these keys from colliding with the fixed keys "sum", "body",
            // "tool" and "rel".
            items(related, key = { "r-${it.key}" }) {
                Column(Modifier.animateItem()) {
                    DecRow(it.title, it.summary, methodIcon(it.tool), onClick = { onLesson(it.key) })
                }
            }
        }
    }
}

@Composable
private fun ToolButton(tool: String, onTool: (String) -> Unit) {
    // An id unknown to DecisionCatalog returns before anything is drawn, so the button simply does
    // not appear.
    val m = DecisionCatalog.of(tool) ?: return
    Button(onClick = { onTool(tool) }, shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = DecAccent), modifier = Modifier.fillMaxWidth()) {
        Icon(methodIcon(tool), null, modifier = Modifier.size(18.dp))
        // The catalog entry supplies only the label; the callback receives the raw tool id.
        Spacer(Modifier.width(6.dp)); Text("طبّقه الآن: ${m.title}")
    }
}

/* ---------- الدليل الموجّه ---------- */

private val guide: GuideNode by lazy {
    // The tree is built once, on first access. A GuideNode pairs a question with (label, next)
    // options, where next is another GuideNode or a GuideAnswer. A GuideAnswer lists catalog tool
    // ids, library lesson keys and a short reason. This branch is built first so the root can
    // point to it as one option.
    val choose = GuideNode("هل تقارن البدائل بمعيار واحد (مال) أم بعدة معايير متعارضة؟", listOf(
        "عدة معايير (سعر، جودة، سرعة…)" to GuideAnswer(listOf("Ahp", "Topsis"),
            listOf("Mcdm", "AhpTheory", "TopsisTheory"),
            "حدّد الأوزان بالمقارنات الثنائية (AHP) ثم رتّب البدائل بالقرب من الحل المثالي (TOPSIS)."),
        "معيار مالي واحد" to GuideNode("هل تعرف (أو تقدّر) احتمالات ما سيحدث؟", listOf(
            "لا أعرف الاحتمالات" to GuideAnswer(listOf("Matrix"), listOf("Environments"),
                "معايير عدم التأكد: المتفائل والمتشائم وهورويز والندم ولابلاس، واختر بحسب قدرة المؤسسة على تحمل الخسارة."),
            "أعرفها" to GuideNode("ما طبيعة القرار؟", listOf(
                "قرار واحد الآن" to GuideAnswer(listOf("Matrix"), listOf("Risk", "Utility"),
                    "القيمة المتوقعة وقيمة المعلومات الكاملة، والمنفعة إن كان المبلغ كبيرًا على المؤسسة."),
                "قرارات متتالية تتخللها أحداث" to GuideAnswer(listOf("Tree"), listOf("TreeTheory"),
                    "ارسم الشجرة واحسب بالتراجع، واقرأ ملف المخاطرة للمسار الأفضل."),
                "أفكر في دراسة أو معلومة قبل القرار" to GuideAnswer(listOf("Bayes"), listOf("BayesTheory"),
                    "احسب قيمة المعلومات التجريبية EVSI وقارنها بتكلفة الدراسة."),
                "النتيجة تتوزع على مدى واسع (طلب وسعر وتكلفة)" to GuideAnswer(listOf("Simulation"), listOf("SimulationTheory"),
                    "محاكاة مونت كارلو: توزيع الربح واحتمال الخسارة وأفضل كمية.")))))
    ))
    // This root node is the last expression of the lazy block, so it becomes the value of guide
    // and the first entry of every GuidePage path.
    GuideNode("ما نوع قرارك؟", listOf(
        "اختيار بديل من عدة بدائل" to choose,
        "توزيع موارد محدودة" to GuideNode("ما الذي توزعه؟", listOf(
            "مزيج منتجات أو موازنة على أنشطة" to GuideAnswer(listOf("Lp"), listOf("LpTheory", "Integer"),
                "البرمجة الخطية، وفعّل «أعداد صحيحة» إن كانت الوحدات لا تتجزأ؛ الأسعار الظلية تقول أي مورد يستحق التوسع."),
            "بضاعة من مواقع إلى مواقع" to GuideAnswer(listOf("Transport"), listOf("TransportTheory"),
                "نموذج النقل بأقل تكلفة، مع العجز والفائض."),
            "مهام على أشخاص أو آلات" to GuideAnswer(listOf("Assign"), listOf("TransportTheory"),
                "الطريقة المجرية لأقل تكلفة أو أعلى عائد.")
        )),
        "تقدير المستقبل (مبيعات، طلب، نقد)" to GuideAnswer(listOf("Forecast"), listOf("ForecastTheory"),
            "ست طرق تُقارن بأخطائها ويُختار الأدق مع مدى الثقة."),
        "كمية وتوقيت الطلب من المورد" to GuideNode("هل الصنف يتكرر طلبه أم موسمي/سريع التلف؟", listOf(
            "يتكرر طلبه" to GuideAnswer(listOf("Inventory"), listOf("InventoryTheory"),
                "الكمية الاقتصادية مع خصومات الكمية، ونقطة إعادة الطلب بمخزون أمان."),
            "موسمي أو يتلف" to GuideAnswer(listOf("Simulation"), listOf("InventoryTheory", "SimulationTheory"),
                "بائع الصحف بالمحاكاة: أفضل كمية مقابل احتمال الخسارة.")
        )),
        "موعد مشروع وأنشطته" to GuideAnswer(listOf("Project"), listOf("Network"),
            "المسار الحرج واحتمال الإنجاز قبل الموعد."),
        "عدد الموظفين أو الكاشيرات للخدمة" to GuideAnswer(listOf("Queue"), listOf("QueueTheory"),
            "صفوف الانتظار: أقل عدد يحقق انتظارًا مقبولًا بأقل تكلفة كلية."),
        "منافس يتفاعل مع قراري" to GuideAnswer(listOf("Games"), listOf("GamesTheory"),
            "نظرية الألعاب: نقطة السرج أو المزيج الأمثل وتوازن ناش."),
        "حالات تتحول عبر الزمن (ذمم، عملاء، آلات)" to GuideAnswer(listOf("Markov"), listOf("MarkovTheory"),
            "سلاسل ماركوف: إلى أين تنتهي الحالات وبأي نسب.")
    ))
}

/**
 * Walks the guide tree with a stack of visited nodes. Tapping an option pushes its target, back
 * pops one entry, and restart resets the stack to the root. The screen always shows whatever node
 * is on top of the stack.
 */
@Composable
internal fun GuidePage(onTool: (String) -> Unit, onLesson: (String) -> Unit) {
    // The list is typed Any because it holds both GuideNode and GuideAnswer entries; the when
    // below tells them apart.
    val path = remember { mutableStateListOf<Any>(guide) }
    // path.last() throws on an empty list, so every change below must leave at least the root in
    // path.
    val node = path.last()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp, 6.dp, 12.dp, 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Back appears only above the root, so popping can never empty the stack. The item itself
        // is always present, even when it draws nothing.
        item(key = "trail") { if (path.size > 1) TextButton(onClick = { path.removeAt(path.size - 1) }) { Text("→ رجوع") } }
        when (node) {
            is GuideNode -> {
                // Putting the question in the key gives each node's heading a different item key
                // from the one before.
                item(key = "q-" + node.question) { Text(node.question, color = DecInk, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                    lineHeight = 25.sp) }
                // Option labels serve as item keys, so labels must be unique within a single node.
                items(node.options, key = { it.first }) { (label, next) ->
                    DecRow(label, "", Icons.Default.ChevronRight, modifier = Modifier.animateItem(), onClick = { path.add(next) })
                }
            }
            is GuideAnswer -> {
                item(key = "a") {
                    // Tool titles are joined with " ثم ". For example, ["Ahp","Topsis"] yields
                    // both catalog titles in that order. Ids the catalog does not know are dropped
                    // from the sentence.
                    Verdict("استخدم: " + node.tools.mapNotNull { DecisionCatalog.of(it)?.title }.joinToString(" ثم "),
                        listOf(node.why))
                }
                // An unknown tool id still takes up a list item but draws nothing, so the visible
                // rows can be fewer than node.tools.
                items(node.tools, key = { "t-$it" }) { t -> DecisionCatalog.of(t)?.let { m ->
                    DecRow(m.title, m.subtitle, methodIcon(t), modifier = Modifier.animateItem(), onClick = { onTool(t) })
                } }
                item(key = "l-title") { DecTitle("اقرأ أيضًا", modifier = Modifier.padding(top = 6.dp).animateItem()) }
                // Lesson keys that DecisionLibrary.of cannot resolve are skipped the same way.
                // Tapping a row passes the resolved lesson's key.
                items(node.lessons, key = { "l-$it" }) { k -> DecisionLibrary.of(k)?.let { l ->
                    DecRow(l.title, l.summary, methodIcon(l.tool), modifier = Modifier.animateItem(), onClick = { onLesson(l.key) })
                } }
                // Clearing and re-adding happen in the same click handler, so the root is back in
                // path before the next recomposition reads path.last().
                item(key = "again") { TextButton(onClick = { path.clear(); path.add(guide) }) { Text("↺ ابدأ من جديد") } }
            }
        }
    }
}
