/*
 * Defines a fixed palette of text colors and a set of text presets, and draws a horizontally
 * scrolling row of round color circles for picking a text color. The row can show a "none" circle
 * first, then any caller-supplied hex colors, then the fixed palette. Duplicate colors are removed
 * without regard to case. Tapping a circle passes its hex string to onPick, and the circle whose
 * hex matches selected gets a heavier border.
 */
package com.pelbevex.erp.feature.design

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatAlignLeft
import androidx.compose.material.icons.automirrored.filled.FormatAlignRight
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FormatAlignCenter
import androidx.compose.material.icons.filled.FormatAlignLeft
import androidx.compose.material.icons.filled.FormatAlignRight
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.FormatItalic
import androidx.compose.material.icons.filled.FormatUnderlined
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.PurchaseChips
import com.pelbevex.erp.feature.purchases.purchaseHairline
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/* ============================================================
   رموز ثابتة
============================================================ */

/** ألوان كلاسيكية: دائرية، صغيرة، بلا تسمية. */
private val textSwatches = listOf(
    "#111111", "#FFFFFF", "#374151", "#9CA3AF",
    "#B91C1C", "#EA580C", "#F59E0B", "#D4AF37",
    "#16A34A", "#0D9488", "#0284C7", "#1D4ED8",
    "#7C3AED", "#DB2777", "#3E2723", "#F5E6D3"
)

/**
 * Six presets, each built from two Arabic strings, three decimal numbers and a flag; in the first
 * two presets both strings are the same.
 */
private val textPresets = listOf(
    TextPreset("عنوان كبير", "عنوان كبير", 0.80, 0.70, true, 0.30),
    TextPreset("عنوان فرعي", "عنوان فرعي", 0.70, 0.50, true, 0.45),
    TextPreset("فقرة", "اكتب هنا وصفًا أو تفاصيل المنتج، ويمكن أن يكون أكثر من سطر.", 0.80, 0.22, false, 0.60),
    TextPreset("سعر", "99 ر.س", 0.40, 1.00, true, 0.75),
    TextPreset("شعار لفظي", "جودة تستحق الثقة", 0.70, 0.35, false, 0.85),
    TextPreset("ملاحظة", "* الأسعار شاملة الضريبة", 0.70, 0.20, false, 0.93)
)

/* ============================================================
   مكوّنات صغيرة
============================================================ */

private fun swatch(hex: String, fallback: Color = Color.Gray): Color =
    runCatching { Color(AndroidColor.parseColor(hex)) }.getOrDefault(fallback)

/** صف ألوان كلاسيكية. [extra] ألوان إضافية (تبدأ بـ #) تُضاف قبل الألوان الثابتة بلا تكرار. */
@Composable
private fun ColorRow(
    selected: String,
    extra: List<String>,
    allowNone: Boolean = false,
    onPick: (String) -> Unit
) {
    // The row scrolls sideways, so the sixteen fixed colors plus any extra colors never wrap or
    // get cut off on narrow screens.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The "none" choice is only offered when allowNone is true; it always reports the fully
        // transparent value "#00000000".
        if (allowNone) {
            // A blank selection counts as "none" too, so an unset color still highlights this
            // circle.
            val sel = selected.isBlank() || selected == "#00000000"
            // Its background is white rather than transparent so the circle stays visible; the
            // Block icon marks it as no color.
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .border(if (sel) 2.dp else 1.dp, if (sel) purchaseInk else purchaseHairline, CircleShape)
                    .clickable { onPick("#00000000") },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Block,
                    null,
                    modifier = Modifier.size(16.dp),
                    tint = purchaseMuted
                )
            }
        }
        (extra.filter { it.startsWith("#") } + textSwatches)
            .distinctBy { it.uppercase() }
            .forEach { hex ->
                val sel = selected.equals(hex, ignoreCase = true)
                // Entries that fail to parse are drawn gray by swatch. Because distinctBy keeps
                // the first match, an extra "#ffffff" replaces the fixed "#FFFFFF" and reports its
                // own spelling. Extra entries without a leading # are dropped before this point.
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(swatch(hex))
                        .border(
                            if (sel) 3.dp else 1.dp,
                            if (sel) MaterialTheme.colorScheme.primary else Color.Black.copy(alpha = 0.12f),
                            CircleShape
                        )
                        .clickable { onPick(hex) }
                )
            }
    }
}

/*
 * Renders two stateless text-styling controls: a horizontally scrolling font picker and an icon
 * toggle button. Neither holds its own state. Each takes the current value and reports taps
 * through a callback, so highlighting changes only after the caller stores the new value and
 * recomposes.
 */
/** Horizontally scrolling row of font samples; a blank selection counts as "Segoe UI". */
@Composable
private fun FontRow(selected: String, onPick: (String) -> Unit) {
    // The horizontal scroll lets the tiles run past the screen width, and the remembered scroll
    // state keeps the position across recompositions.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each entry splits into a key and a label. The key is passed to onPick and compared with
        // the selection, so a blank selection highlights the "Segoe UI" entry.
        PrintKit.fonts.forEach { (key, label) ->
            val on = selected.ifBlank { "Segoe UI" } == key
            // A selected tile inverts its colours, with ink fill and border and surface-coloured
            // text. Unselected tiles use a surface fill and a hairline border.
            Surface(
                onClick = { onPick(key) },
                modifier = Modifier.border(
                    1.dp,
                    if (on) purchaseInk else purchaseHairline,
                    RoundedCornerShape(12.dp)
                ),
                shape = RoundedCornerShape(12.dp),
                color = if (on) purchaseInk else MaterialTheme.colorScheme.surface
            ) {
                Column(
                    Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The preview only approximates each font. "serif" and "monospace" map to
                    // their generic families, and every other key falls back to sans-serif. Only
                    // "sans-serif-black" gets Black weight.
                    Text(
                        "\u0623\u0628\u062c\u062f Aa",
                        color = if (on) MaterialTheme.colorScheme.surface else purchaseInk,
                        fontSize = 16.sp,
                        fontWeight = if (key == "sans-serif-black") FontWeight.Black else FontWeight.Medium,
                        fontFamily = when (key) {
                            "serif" -> FontFamily.Serif
                            "monospace" -> FontFamily.Monospace
                            else -> FontFamily.SansSerif
                        }
                    )
                    Text(
                        label,
                        color = if (on) MaterialTheme.colorScheme.surface else purchaseMuted,
                        fontSize = 10.5.sp
                    )
                }
            }
        }
    }
}

@Composable
private fun ToggleIcon(icon: ImageVector, label: String, on: Boolean, onClick: () -> Unit) {
    // The checked state comes only from on, and the value passed to onCheckedChange is ignored, so
    // the caller must flip its own state inside onClick.
    FilledIconToggleButton(
        checked = on,
        onCheckedChange = { onClick() },
        shape = RoundedCornerShape(10.dp)
    ) {
        // With no visible text, label serves as the accessibility description.
        Icon(icon, contentDescription = label)
    }
}

/*
 * Private Compose helpers for design text controls: an icon with a spoken label, and a labelled
 * slider that keeps its own thumb position while passing each change to the caller.
 */
@Composable
private fun toggleIconContent(icon: ImageVector, label: String) {
    Icon(icon, contentDescription = label)
}

/**
 * The thumb follows remembered local state, not value, so a changed value alone does not move it
 * until reset also changes.
 */
@Composable
private fun Slide(label: String, value: Float, range: ClosedFloatingPointRange<Float>, reset: Any?, onValue: (Float) -> Unit) {
    // Local slider position is re-seeded from value whenever reset changes
    var sliderValue by remember(reset) { mutableFloatStateOf(value) }
    Column {
        Text(label, color = purchaseMuted, fontSize = 12.5.sp)
        // Local state is set before onValue, so the thumb moves even if the caller ignores the
        // callback.
        Slider(value = sliderValue, onValueChange = { sliderValue = it; onValue(it) }, valueRange = range)
    }
}

/*
 * Edits the style object that PrintKit.style returns for one field of a design. Each control reads
 * its current value from that object, writes the new value back under a fixed key, and then calls
 * onChange so the caller can react. The bold and italic toggles keep their own remembered state
 * for display. The sliders get the same reset key, so all of them restart together when the field
 * or version bucket changes.
 */
// Font style editor for one field: scale, font, weight, slant, colour and offsets.
@Composable
fun FieldStyleEditor(data: JSONObject, field: String, version: Int, onChange: () -> Unit) {
    val st = PrintKit.style(data, field)
    // Key that resets the remembered toggles and sliders when the field or version bucket changes
    val reset = field to version / 1000
    // الوزن/الميل
    var bold by remember(reset) {
        // A stored non-null Bold value wins. Otherwise bold starts true only for the brand and
        // product fields, so a brand field with no Bold key opens bolded.
        mutableStateOf(if (st.has("Bold") && !st.isNull("Bold")) st.optBoolean("Bold") else (field == "brand" || field == "product"))
    }
    var italic by remember(reset) { mutableStateOf(st.optBoolean("Italic")) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .35f)).padding(12.dp)
    ) {
        // Scale defaults to 1.0 when missing and is limited to 0.4 to 2.6 times.
        Slide("حجم الخط", st.optDouble("Scale", 1.0).toFloat(), 0.4f..2.6f, reset) {
            st.put("Scale", it.toDouble()); onChange()
        }
        // A JSON null comes back from optString as the text "null", so it is treated as empty.
        // Empty or blank then falls back to the design-wide Font, or the built-in default.
        FontRow(st.optString("Font").let { if (it == "null") null else it }.orEmpty().ifBlank { data.optString("Font", "Segoe UI") }) { st.put("Font", it); onChange() }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            ToggleIcon(Icons.Default.FormatBold, "عريض", bold) {
                bold = !bold; st.put("Bold", bold); onChange()
            }
            ToggleIcon(Icons.Default.FormatItalic, "مائل", italic) {
                italic = !italic; st.put("Italic", italic); onChange()
            }
            Spacer(Modifier.weight(1f))
            // Clears every style key this editor writes, then stores Scale 1.0 explicitly.
            TextButton(onClick = {
                listOf("Scale","Font","Bold","Italic","Color","OffsetX","OffsetY").forEach { st.remove(it) }
                st.put("Scale", 1.0); onChange()
            }) { Text("إعادة ضبط") }
        }
        Text("اللون", color = purchaseMuted, fontSize = 12.5.sp)
        // The suggested colours are the design's Ink, Secondary and Primary values, in that order.
        ColorRow(st.optString("Color"), listOf(data.optString("Ink"), data.optString("Secondary"), data.optString("Primary")), false) {
            st.put("Color", it); onChange()
        }
        // Both offsets default to 0.0 and range from -0.4 to 0.4.
        Slide("تحريك أفقي", st.optDouble("OffsetX", 0.0).toFloat(), -0.4f..0.4f, reset) { st.put("OffsetX", it.toDouble()); onChange() }
        Slide("تحريك رأسي", st.optDouble("OffsetY", 0.0).toFloat(), -0.4f..0.4f, reset) { st.put("OffsetY", it.toDouble()); onChange() }
    }
}

/*
 * Builds the design editor's free-text controls: a card that lists the text elements of a print
 * layout held as JSON, and a style editor for a field's alignment, size, weight, slant and reading
 * direction. Both write straight into the JSON objects they are handed and then call onChange;
 * nothing is copied, so the caller sees every edit at once. The card keeps no selection of its
 * own. It reports ids through onSelect and reads the current one back from selected, where an
 * empty string means no row is open.
 */
/** بطاقة النصوص الحرة: زر إضافة، قوالب جاهزة، وقائمة العناصر النصية مع محررها. */
@Composable
fun FreeTextsCard(data: JSONObject, selected: String?, onSelect: (String?) -> Unit, version: Int, onChange: () -> Unit) {
    val elements = PrintKit.elements(data)
    // Only objects whose Kind is exactly text are listed. The list is rebuilt on every
    // recomposition, so texts added to or removed from elements appear on the next one.
    val texts = (0 until elements.length()).map { elements.getJSONObject(it) }.filter { it.optString("Kind") == "text" }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null preset adds an empty text. The chips below pass their own preset instead, and
        // both paths append to the same elements array.
        Button(onClick = { freeTextsCardAdd(data, elements, onSelect, onChange, null) },
            shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth().height(46.dp)) {
            Icon(Icons.Filled.TextFields, null); Spacer(Modifier.width(6.dp))
            Text("إضافة نص حر فارغ", fontWeight = FontWeight.Bold)
        }
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            textPresets.forEach { p ->
                AssistChip(onClick = {
                    freeTextsCardAdd(data, elements, onSelect, onChange, p)
                }, label = {
                    Text(p.title, fontSize = 12.5.sp, fontWeight = if (p.bold) FontWeight.Bold else FontWeight.Normal)
                })
            }
        }
        texts.forEach { e ->
            val on = e.optString("Id") == selected
            // النقر على العنصر المحدد يطويه، وعلى غيره يحدده
            Surface(onClick = { onSelect(if (on) "" else e.optString("Id")) },
                shape = RoundedCornerShape(12.dp), color = if (on) purchaseInk.copy(alpha = 0.06f) else Color.Transparent,
                modifier = Modifier.fillMaxWidth()
                    .border(1.dp, if (on) purchaseInk else purchaseHairline, RoundedCornerShape(12.dp))) {
                Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // swatch is given ink as its fallback. A white text colour would disappear
                    // against the light row, so in that case the icon takes the muted tint
                    // instead.
                    val tint = swatch(e.optString("TextColor"), purchaseInk)
                    Icon(Icons.Filled.TextFields, null, tint = if (tint == Color.White) purchaseMuted else tint)
                    Spacer(Modifier.width(10.dp))
                    // Bold is treated as true when the key is absent, and a blank text shows a
                    // placeholder so the row never looks empty.
                    Text(e.optString("Text").ifBlank { "نص فارغ" }, modifier = Modifier.weight(1f),
                        fontWeight = if (e.optBoolean("Bold", true)) FontWeight.Bold else FontWeight.Normal,
                        fontStyle = if (e.optBoolean("Italic")) FontStyle.Italic else FontStyle.Normal,
                        fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Icon(if (on) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, tint = purchaseMuted)
                }
            }
            if (on) {
                // onDelete deletes only the first element carrying this Id, then clears the
                // selection before calling onChange so no editor stays open for a missing element.
                // onDuplicate deep-copies the element through its JSON string and gives the copy a
                // new hyphen-free UUID. It also moves the copy down by 0.08, capped at 0.98. For
                // example, Y 0.5 becomes 0.58, a missing Y counts as 0.5, and 0.95 would give
                // 1.03, which is cut to 0.98. The copy is appended to the end of elements and
                // selected.
                TextElementEditor(data, e, version,
                    onDelete = { listOf(elements).forEach { a -> for (i in 0 until a.length()) if (a.getJSONObject(i).optString("Id") == e.optString("Id")) { a.remove(i); return@forEach } }; onSelect(""); onChange() },
                    onDuplicate = {
                        val copy = JSONObject(e.toString()).put("Id", UUID.randomUUID().toString().replace("-", ""))
                            .put("Y", (e.optDouble("Y", 0.5) + 0.08).coerceAtMost(0.98))
                        elements.put(copy); onSelect(copy.optString("Id")); onChange()
                    }, onChange)
            }
        }
    }
}

@Composable
private fun FieldStyleEditor(st: JSONObject, onChange: () -> Unit, bold: Boolean = true, italic: Boolean = false) {
    // Each local state is keyed on the style's Id and Text, so moving to another field reloads it
    // from the JSON. While those two values stay the same, the local state holds its value even if
    // st is changed from elsewhere.
    var bold by remember(st.optString("Id"), st.optString("Text")) { mutableStateOf(st.optBoolean("Bold", bold)) }
    var italic by remember(st.optString("Id"), st.optString("Text")) { mutableStateOf(st.optBoolean("Italic", italic)) }
    EditorSection("نمط الحقل") {
        var align by remember(st.optString("Id"), st.optString("Text")) { mutableStateOf(st.optString("Align", "right")) }
        Chips(listOf("right" to "يمين", "center" to "وسط", "left" to "يسار"),
            if (align == "center") "center" else if (align == "left") "left" else "right") {
            align = it; st.put("Align", it); onChange()
        }
        var pt by remember(st.optString("Id"), st.optString("Text")) { mutableStateOf(st.optDouble("Pt", 10.0).toFloat()) }
        // Pt defaults to 10 and the slider keeps it between 6 and 36. The float is widened back to
        // a double when stored.
        LabeledSlider("حجم الخط", pt, 6f, 36f) { pt = it; st.put("Pt", it.toDouble()); onChange() }
        // كل زر يقلب حالته ويحفظها في النمط
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The new value is written into st before onChange runs, so a listener reading the
            // style always sees the toggled state.
            FilterChip(selected = bold, onClick = { bold = !bold; st.put("Bold", bold); onChange() },
                label = { Text("عريض") })
            FilterChip(selected = italic, onClick = { italic = !italic; st.put("Italic", italic); onChange() },
                label = { Text("مائل") })
        }
        Text("اتجاه القراءة", style = hintStyle)
        // Reading direction is right-to-left when Rtl is absent.
        var rtl by remember(st.optString("Id"), st.optString("Text")) { mutableStateOf(st.optBoolean("Rtl", true)) }
        Chips(listOf(true to "عربي RTL", false to "إنجليزي LTR"), rtl) {
            rtl = it; st.put("Rtl", it); onChange()
        }
    }
}

/*
 * Helpers that add, select or deselect, and remove text elements in a design's element array,
 * reporting the selection through onSelect before calling onChange.
 */
// Add a free text or a preset.
private fun freeTextsCardAdd(data: JSONObject, elements: JSONArray, onSelect: (String?) -> Unit, onChange: () -> Unit, p: TextPreset?) {
    // Without a preset, defaults apply: size and scale 0.6, bold, Y 0.5, and the colour from
    // data's Ink or white.
    val el = PrintKit.newElement("text", p?.text ?: "نص جديد", "#00000000", data.optString("Ink", "#FFFFFF"), p?.size ?: 0.6)
        .put("TextScale", p?.scale ?: 0.6).put("Bold", p?.bold ?: true).put("Y", p?.y ?: 0.5).put("Align", "center")
    elements.put(el); onSelect(el.optString("Id")); onChange()
}
// Tap a card to select / deselect.
private fun freeTextsCardSelectAction(onSelect: (String?) -> Unit, on: Boolean, el: JSONObject) { onSelect(if (on) null else el.optString("Id")) }
// Delete a text element.
private fun freeTextsCardRemoveAction(elements: JSONArray, data: JSONObject, onSelect: (String?) -> Unit, onChange: () -> Unit, el: JSONObject) {
    // Every element with the removed Id is dropped, including duplicates.
    val keep = JSONArray(); (0 until elements.length()).map { elements.getJSONObject(it) }.filter { it.optString("Id") != el.optString("Id") }.forEach { keep.put(it) }
    // Elements is replaced by a new array, so the caller's elements reference no longer points at
    // the stored list.
    data.put("Elements", keep); onSelect(null); onChange()
}

/*
 * Builds a Compose editor panel for one text element of a design, where every control writes its
 * new value straight into the element's JSONObject `e` and then calls `onChange` so the caller can
 * react. The text and toggle values are also held in remembered state so the panel shows edits at
 * once. That state is keyed on the element id and `version / 1000`, so it is rebuilt from the JSON
 * when either changes. A chip row picks one of four sections, and only that section's controls are
 * composed. Colour choices come from palette keys read from the design object `data`.
 */
// Editor for a text element: the text field, style toggles, alignment, section chips and the
// per-section controls, each wiring its value back into the element's JSON.
@Composable
private fun TextElementEditor(data: JSONObject, e: JSONObject, version: Int, onDelete: () -> Unit, onDuplicate: () -> Unit, onChange: () -> Unit) {
    // Local state is rebuilt when the element id changes or the version crosses a thousand.
    val reset = e.optString("Id") to version / 1000
    // Starts from the stored text; each keystroke updates both this state and the JSON, so the two
    // stay in step without a save step.
    var text by remember(reset) { mutableStateOf(e.optString("Text")) }
    // Bold defaults to true when the key is absent, while italic, underline and shadow default to
    // false, so a fresh element shows the bold toggle on.
    var bold by remember(reset) { mutableStateOf(e.optBoolean("Bold", true)) }
    var italic by remember(reset) { mutableStateOf(e.optBoolean("Italic")) }
    var underline by remember(reset) { mutableStateOf(e.optBoolean("Underline")) }
    var shadow by remember(reset) { mutableStateOf(e.optBoolean("Shadow")) }
    // Falls back to "center" both when the key is missing and when it holds a blank string.
    var align by remember(reset) { mutableStateOf(e.optString("Align", "center").ifBlank { "center" }) }
    // Because it is keyed on `reset`, moving to another element brings the panel back to the first
    // section.
    var section by remember(reset) { mutableIntStateOf(0) }      // 0 خط · 1 ألوان · 2 تأثيرات · 3 مكان

    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {

        // حقل النص — يبقى ظاهراً في كل الأقسام.
        OutlinedTextField(value = text, onValueChange = { text = it; e.put("Text", it); onChange() },
            modifier = Modifier.fillMaxWidth(), label = { Text("النص") }, maxLines = 6, minLines = 2,
            shape = RoundedCornerShape(12.dp))

        // أدوات أسلوب النص.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each toggle flips the local state first and then writes that flipped value, so the
            // JSON always receives the new state before `onChange` runs.
            ToggleIcon(Icons.Default.FormatBold, "عريض", bold) { bold = !bold; e.put("Bold", bold); onChange() }
            ToggleIcon(Icons.Default.FormatItalic, "مائل", italic) { italic = !italic; e.put("Italic", italic); onChange() }
            ToggleIcon(Icons.Default.FormatUnderlined, "تسطير", underline) { underline = !underline; e.put("Underline", underline); onChange() }
            Spacer(Modifier.width(6.dp))
            // The icon showing right alignment stores "start" and the one showing left stores
            // "end", so the saved value names a side relative to the text's direction rather than
            // a fixed edge.
            ToggleIcon(Icons.AutoMirrored.Filled.FormatAlignRight, "يمين", align == "start") { align = "start"; e.put("Align", align); onChange() }
            ToggleIcon(Icons.Default.FormatAlignCenter, "وسط", align == "center") { align = "center"; e.put("Align", align); onChange() }
            ToggleIcon(Icons.AutoMirrored.Filled.FormatAlignLeft, "يسار", align == "end") { align = "end"; e.put("Align", align); onChange() }
        }

        // أقسام التبويب.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top) {
            val sections = listOf("الخط", "اللون", "التأثيرات", "المكان")
            // The chip index is the value matched by the `when` below, so titles and branches must
            // stay in the same order; any index past 2 lands in the `else` branch.
            sections.forEachIndexed { i, title -> FilterChip(selected = section == i, onClick = { section = i },
                label = { Text(title) }, shape = RoundedCornerShape(50)) }
        }

        // Only the selected section is composed, so controls in hidden sections don't exist until
        // their chip is picked.
        when (section) {
            0 -> { // الخط
                FontRow(e.optString("Font")) { e.put("Font", it); onChange() }
                // Each slider reads its current value from the JSON with a default, here scale 1.0
                // within 0.1 to 3, and writes the result back as a Double.
                val st = e.optDouble("TextScale", 1.0).toFloat()
                Slide("حجم الخط", st, 0.1f..3f, reset) { e.put("TextScale", it.toDouble()); onChange() }
                val size = e.optDouble("Size", 0.6).toFloat()
                Slide("عرض الحقل", size, 0.1f..1.2f, reset) { e.put("Size", it.toDouble()); onChange() }
                val spacing = e.optDouble("Spacing", 0.0).toFloat()
                Slide("تباعد الحروف", spacing, -0.1f..0.5f, reset) { e.put("Spacing", it.toDouble()); onChange() }
                val lh = e.optDouble("LineHeight", 1.0).toFloat()
                Slide("تباعد الأسطر", lh, 0.7f..2f, reset) { e.put("LineHeight", it.toDouble()); onChange() }
            }
            1 -> { // اللون
                Text("لون النص", color = purchaseMuted, fontSize = 12.5.sp)
                val textColor = e.optString("TextColor")
                // Text colour offers the design's Ink, Secondary and Primary entries as quick
                // choices next to the current value.
                ColorRow(textColor, listOf(data.optString("Ink"), data.optString("Secondary"), data.optString("Primary"))) {
                    e.put("TextColor", it); onChange() }
                Text("خلفية الحقل", color = purchaseMuted, fontSize = 12.5.sp)
                val fill = e.optString("Fill")
                // Only the field background passes `allowNone`, so it is the one colour that can
                // be left unset.
                ColorRow(fill, listOf(data.optString("Primary"), data.optString("Secondary")), allowNone = true) {
                    e.put("Fill", it); onChange() }
                val opacity = e.optDouble("Opacity", 1.0).toFloat()
                Slide("الشفافية", opacity, 0.1f..1f, reset) { e.put("Opacity", it.toDouble()); onChange() }
            }
            2 -> { // التأثيرات
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text("ظل ناعم", modifier = Modifier.weight(1f), fontSize = 14.sp)
                    Switch(checked = shadow, onCheckedChange = { shadow = it; e.put("Shadow", it); onChange() })
                }
                val outline = e.optDouble("Outline", 0.0).toFloat()
                Slide("سُمك الإطار حول الحروف", outline, 0f..1f, reset) { e.put("Outline", it.toDouble()); onChange() }
                Text("لون الإطار", color = purchaseMuted, fontSize = 12.5.sp)
                // Outline colour defaults to black when no value is stored.
                val ocolor = e.optString("OutlineColor", "#000000")
                ColorRow(ocolor, listOf(data.optString("Primary"))) {
                    // Choosing an outline colour while the thickness is zero or missing sets
                    // `Outline` to 0.3. For example, with no `Outline` key `optDouble` gives 0.0,
                    // so 0.3 is written and the chosen colour becomes visible.
                    e.put("OutlineColor", it); if (e.optDouble("Outline", 0.0) <= 0.0) e.put("Outline", 0.3); onChange() }
            }
            else -> { // المكان
                Text("اسحب النص بإصبعك على التصميم، أو حرّكه من هنا.", color = purchaseMuted, fontSize = 12.sp)
                val cx = e.optDouble("X", 0.5).toFloat()
                // The slider shows `1 - X`. For example, X = 0.2 appears at 0.8, and dragging to
                // 0.3 stores X = 0.7.
                Slide("أفقي", 1f - cx, 0f..1f, reset) { e.put("X", (1f - it).toDouble()); onChange() }   // معكوس لليسار→يمين
                val cy = e.optDouble("Y", 0.5).toFloat()
                // Vertical position is stored as-is, in the same 0 to 1 range, with 0.5 as the
                // default.
                Slide("رأسي", cy, 0f..1f, reset) { e.put("Y", it.toDouble()); onChange() }
                val rot = e.optDouble("Rotation", 0.0).toFloat()
                // Rotation is kept in degrees from -180 to 180, starting at 0.
                Slide("الدوران", rot, -180f..180f, reset) { e.put("Rotation", it.toDouble()); onChange() }
                val modes = listOf("أمام", "خلف النصوص", "علامة مائية")
                // Maps the stored code to its chip label; any code other than "behind" or
                // "watermark", including a missing one, shows as the front label.
                val currentMode = when (e.optString("Mode", "front")) { "behind" -> "خلف النصوص"; "watermark" -> "علامة مائية"; else -> "أمام" }
                PurchaseChips(modes, currentMode, { mode ->
                    val code = when (mode) { "خلف النصوص" -> "behind"; "علامة مائية" -> "watermark"; else -> "front" }
                    e.put("Mode", code); onChange()
                })
            }
        }

        // Duplicate and delete are handed straight to the caller; this panel does not change the
        // JSON for either action.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = onDuplicate, modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp)) { Text("تكرار") }
            OutlinedButton(onClick = onDelete, modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp)) {
                Icon(Icons.Default.Delete, contentDescription = null); Spacer(Modifier.width(4.dp)); Text("حذف") }
        }
    }
}
