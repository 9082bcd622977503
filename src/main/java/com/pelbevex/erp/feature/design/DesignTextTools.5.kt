/*
 * Builds the design editor's free-text controls: a card that lists the text elements of a print
 * layout held as JSON, and a style editor for a field's alignment, size, weight, slant and reading
 * direction. Both write straight into the JSON objects they are handed and then call onChange;
 * nothing is copied, so the caller sees every edit at once. The card keeps no selection of its
 * own. It reports ids through onSelect and reads the current one back from selected, where an
 * empty string means no row is open.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.purchaseHairline
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import java.util.UUID
import org.json.JSONObject

/** بطاقة النصوص الحرة: زر إضافة، قوالب جاهزة، وقائمة العناصر النصية مع محررها. */
@Composable
fun FreeTextsCard(data: JSONObject, selected: String?, onSelect: (String) -> Unit, version: Int, onChange: () -> Unit) {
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
                // onRemove deletes only the first element carrying this Id, then clears the
                // selection before calling onChange so no editor stays open for a missing element.
                // onDuplicate deep-copies the element through its JSON string and gives the copy a
                // new hyphen-free UUID. It also moves the copy down by 0.08, capped at 0.98. For
                // example, Y 0.5 becomes 0.58, a missing Y counts as 0.5, and 0.95 would give
                // 1.03, which is cut to 0.98. The copy is appended to the end of elements and
                // selected.
                TextElementEditor(data, e, version,
                    onRemove = { listOf(elements).forEach { a -> for (i in 0 until a.length()) if (a.getJSONObject(i).optString("Id") == e.optString("Id")) { a.remove(i); return@forEach } }; onSelect(""); onChange() },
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
