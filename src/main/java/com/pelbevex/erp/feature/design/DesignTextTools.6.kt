/*
 * Helpers that add, select or deselect, and remove text elements in a design's element array,
 * reporting the selection through onSelect before calling onChange.
 */
package com.pelbevex.erp.feature.design

import org.json.JSONArray
import org.json.JSONObject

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
