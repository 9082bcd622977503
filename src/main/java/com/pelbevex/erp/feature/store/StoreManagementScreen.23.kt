/*
 * Reads and writes the Compose state behind the store returns page (filter chip, opened return
 * record, decision, note and refund text) and submits a return decision. submitDecision reads the
 * decision, note and refund state into a JSON body. It then hands act a suspend request, a success
 * message and a completion callback that closes the record and reloads.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// State accessors for the store returns page and the handler that submits a return decision.
private fun chipValue(chip: MutableState<String>): String {
    return chip.value
}
private fun setChip(chip: MutableState<String>, s: String) {
    chip.value = s
}
private fun openedValue(opened: MutableState<JSONObject?>): JSONObject? {
    return opened.value
}
private fun setOpened(opened: MutableState<JSONObject?>, json: JSONObject?) {
    opened.value = json
}
/**
 * Makes r the opened return; passing null to setOpened closes it instead.
 */
private fun selectOpened(r: JSONObject, opened: MutableState<JSONObject?>) {
    setOpened(opened, r)
}
private fun decisionValue(decision: MutableState<String>): String {
    return decision.value
}
private fun setDecision(decision: MutableState<String>, s: String) {
    decision.value = s
}
private fun noteValue(note: MutableState<String>): String {
    return note.value
}
private fun setNote(note: MutableState<String>, s: String) {
    note.value = s
}
private fun refundValue(refund: MutableState<String>): String {
    return refund.value
}
private fun setRefund(refund: MutableState<String>, s: String) {
    refund.value = s
}
private fun submitDecision(canDecide: Boolean, itemsValue: Double, act: (suspend () -> Unit, String, () -> Unit) -> Unit, opened: MutableState<JSONObject?>, decision: MutableState<String>, note: MutableState<String>, refund: MutableState<String>, api: StoreAdminApi, r: JSONObject, load: StoreLoad) {
    if (!canDecide) {
        setOpened(opened, null)
        return
    }
    // The note is trimmed before sending, while the status is sent exactly as stored.
    val body: JSONObject = JSONObject().put("status", decisionValue(decision)).put("note", noteValue(note).trim())
    // Rejected returns carry no refund; otherwise an unparsable amount falls back to the items' value.
    if (decisionValue(decision) != "rejected") {
        // For example, "12.5" sends 12.5, while "" or "abc" gives null, so itemsValue is sent.
        val refAmount: Double? = refundValue(refund).toDoubleOrNull()
        body.put("refundAmount", if (refAmount != null) refAmount else itemsValue)
    }
    act({
        storeSubmitReturnDecision(api, r.str("id"), body)
    }, "حُفظ قرار الإرجاع.", {
        // Closing and reloading happen only in this callback, which act receives.
        setOpened(opened, null)
        load.reload()
    })
}
