/*
 * Edits the style object that PrintKit.style returns for one field of a design. Each control reads
 * its current value from that object, writes the new value back under a fixed key, and then calls
 * onChange so the caller can react. The bold and italic toggles keep their own remembered state
 * for display. The sliders get the same reset key, so all of them restart together when the field
 * or version bucket changes.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.FormatItalic
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.purchaseMuted
import org.json.JSONObject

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
            }) { }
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
