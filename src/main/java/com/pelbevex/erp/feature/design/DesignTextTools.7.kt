/*
 * Builds a Compose editor panel for one text element of a design, where every control writes its
 * new value straight into the element's JSONObject `e` and then calls `onChange` so the caller can
 * react. The text and toggle values are also held in remembered state so the panel shows edits at
 * once. That state is keyed on the element id and `version / 1000`, so it is rebuilt from the JSON
 * when either changes. A chip row picks one of four sections, and only that section's controls are
 * composed. Colour choices come from palette keys read from the design object `data`.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatAlignLeft
import androidx.compose.material.icons.automirrored.filled.FormatAlignRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FormatAlignCenter
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.FormatItalic
import androidx.compose.material.icons.filled.FormatUnderlined
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.PurchaseChips
import com.pelbevex.erp.feature.purchases.purchaseMuted
import org.json.JSONObject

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
