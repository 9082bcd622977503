// Left out of DesignTextTools.kt: a second, English-labelled TextElementEditor built on EbeField/CardBg/BorderColor/Accent/TextTertiary, which no file declares; the first TextElementEditor is the one FreeTextsCard calls. Kept verbatim, commented out.
/*
package com.pelbevex.erp.feature.design

// ---- DesignTextTools.kt as merged from the first commit's pieces, lines 619-749, verbatim:
/*
 * Edits one text element stored as a JSONObject. Each control keeps a Compose state copy of one
 * key of the element, writes new values straight back into that object with put, and then calls
 * onChange. The JSON object is therefore the real store, and the local state only drives what is
 * shown. A two-tab selector switches between font controls and colour-and-shadow controls.
 * Duplicate and delete are passed back to the caller unchanged.
 */
/* ────────────────────────────────────────────────────────────────────────────
 * Text Editor
 * Text content + style (bold/italic/underline/align) + section navigation + shadow
 * ──────────────────────────────────────────────────────────────────────────── */

private enum class TextSection(val label: String, val icon: ImageVector) {
    /**
     * The order of these entries fixes their ordinals. The selector and the when block compare
     * those ordinals against section, so 0 means Text and 1 means Style, and reordering them swaps
     * which controls each tab shows.
     */
    Text("Text", Icons.Default.Edit),
    Style("Style", Icons.Default.Palette)
}

/**
 * Changes are written into the element in place. onChange is the only signal the caller gets that
 * the element was edited.
 */
@Composable
private fun TextElementEditor(
    data: JSONObject,
    e: JSONObject,
    version: Int,
    onDelete: () -> Unit,
    onDuplicate: () -> Unit,
    onChange: () -> Unit
) {
    // Keying remember on e resets every local copy when a different element object is passed in.
    // If the same object is changed from outside, these copies keep their old values. Missing keys
    // read as empty text and false flags.
    var text  by remember(e) { mutableStateOf(e.optString("Text", "")) }
    var bold  by remember(e) { mutableStateOf(e.optBoolean("Bold", false)) }
    var italic by remember(e) { mutableStateOf(e.optBoolean("Italic", false)) }
    var underline by remember(e) { mutableStateOf(e.optBoolean("Underline", false)) }
    // Shadow defaults to true when the key is absent, unlike the other flags. Nothing is written
    // to the element until the switch is toggled.
    var shadow by remember(e) { mutableStateOf(e.optBoolean("Shadow", true)) }
    // Align is expected to be "start", "center" or "end". Any other stored value leaves all three
    // alignment buttons unselected.
    var align by remember(e) { mutableStateOf(e.optString("Align", "start")) }
    // This state is not keyed on e, so the chosen tab stays the same when the editor switches to
    // another element.
    var section by remember { mutableIntStateOf(0) } // 0=Text, 1=Style

    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // ── Text content ──
        EbeField(
            value = text,
            onValueChange = { text = it; e.put("Text", it); onChange() },
            placeholder = "Text content",
            modifier = Modifier.fillMaxWidth().heightIn(min = 90.dp),
            singleLine = false
        )

        // ── Style toggles and alignment ──
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The local flag is flipped before put, so the element receives the new value.
            // onChange runs last, so a listener sees the updated element.
            ToggleIcon(Icons.Default.FormatBold, "Bold", bold) { bold = !bold; e.put("Bold", bold); onChange() }
            ToggleIcon(Icons.Default.FormatItalic, "Italic", italic) { italic = !italic; e.put("Italic", italic); onChange() }
            ToggleIcon(Icons.Default.FormatUnderlined, "Underline", underline) { underline = !underline; e.put("Underline", underline); onChange() }
            // These three buttons act as one choice. Clicking the active button writes the same
            // value again and still fires onChange.
            ToggleIcon(Icons.Default.FormatAlignLeft, "Start", align == "start") { align = "start"; e.put("Align", align); onChange() }
            ToggleIcon(Icons.Default.FormatAlignCenter, "Center", align == "center") { align = "center"; e.put("Align", align); onChange() }
            ToggleIcon(Icons.Default.FormatAlignRight, "End", align == "end") { align = "end"; e.put("Align", align); onChange() }
        }

        // ── Inner section selector ──
        Surface(color = CardBg, border = BorderStroke(1.dp, BorderColor)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextSection.values().forEachIndexed { i, s ->
                    val tintA = if (section == i) Accent else TextTertiary
                    Column(
                        modifier = Modifier.weight(1f)
                            .clickable { section = i }
                            .padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(s.icon, null, tint = tintA, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.height(2.dp))
                        Text(s.label, fontSize = 9.sp, fontWeight = FontWeight.Bold, color = tintA)
                        Spacer(Modifier.height(4.dp))
                        Box(Modifier.fillMaxWidth().height(2.dp)
                            .background(if (section == i) Accent else Color.Transparent))
                    }
                }
            }
        }

        // Only 0 and 1 are ever set by the selector. Any other value would render neither group.
        when (section) {
            0 -> {
                // ── Font family and size, written straight into the element ──
                FontRow(e.optString("Font", "")) { e.put("Font", it); onChange() }
                // The font size is read from e on every recomposition instead of being kept in
                // local state, with 20 used when the key is missing. A chosen 24.5f is stored as
                // the double 24.5.
                Slide("Font size", e.optDouble("FontSize", 20.0).toFloat(), 9f..40f, 20f) {
                    e.put("FontSize", it.toDouble()); onChange()
                }
            }
            1 -> {
                // The colour is read directly from the element and written back exactly as
                // ColorRow reports it.
                ColorRow(e.optString("Color", ""), emptyList(), false) { e.put("Color", it); onChange() }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Text shadow", fontSize = 11.sp, modifier = Modifier.weight(1f))
                    Switch(checked = shadow, onCheckedChange = { shadow = it; e.put("Shadow", it); onChange() })
                }
            }
        }

        // ── Element actions ──
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Both actions are left to the caller, and the editor does not change e for either
            // one.
            IconButton(onClick = onDuplicate) { Icon(Icons.Default.ContentCopy, "Duplicate") }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Delete") }
        }
    }
}


*/
