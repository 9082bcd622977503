/*
 * Backs a coupon editor for store management: the get/set helpers read and write Compose
 * MutableState values, and submitCoupon checks the form fields and then rebuilds the whole coupon
 * list. saveCoupons posts that list, together with tenantId and updatedAt from the loaded
 * document, through the caller's act runner. When that work succeeds, onCouponsSaved closes the
 * editor and reloads the rows.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.runtime.MutableState
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each get/set pair only reads or writes .value and does nothing else, so the type does not tie a
 * helper to one field: callers must pass the matching state, such as codeState to getCode.
 */
private fun getDocument(state: MutableState<JSONObject>): JSONObject = state.value

private fun setDocument(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

private fun getQuery(state: MutableState<String>): String = state.value

private fun setQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getChip(state: MutableState<String>): String = state.value

private fun setChip(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getEditing(state: MutableState<Coupon?>): Coupon? = state.value

private fun setEditing(state: MutableState<Coupon?>, value: Coupon?) {
    state.value = value
}

private fun getCreating(state: MutableState<Boolean>): Boolean = state.value

private fun setCreating(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The post always carries the full coupon list rather than a single change. act receives the
 * suspending request, the done message and the onCouponsSaved callback.
 */
private fun saveCoupons(
    act: (suspend () -> Unit, String, () -> Unit) -> Unit,
    api: StoreAdminApi,
    documentState: MutableState<JSONObject>,
    load: StoreLoad<Coupon>,
    editingState: MutableState<Coupon?>,
    creatingState: MutableState<Boolean>,
    list: List<Coupon>,
    done: String,
) {
    act({
            val body = JSONObject()
                .put("tenantId", getDocument(documentState).str("tenantId"))
                .put("coupons", JSONArray(list.map { it.toJson() }))
            // The document's updatedAt is sent back unchanged. Only when it is blank is it
            // replaced by the current time as an ISO-8601 string with offset.
            val sequence = getDocument(documentState).str("updatedAt")
            body.put("updatedAt", sequence.ifBlank { OffsetDateTime.now().toString() })
            api.post("/coupons", body)
        }, done) {
            onCouponsSaved(load, editingState, creatingState)
        }
}

/**
 * Clearing editing and creating before reload leaves no stale form open against the refreshed
 * rows.
 */
private fun onCouponsSaved(
    load: StoreLoad<Coupon>,
    editingState: MutableState<Coupon?>,
    creatingState: MutableState<Boolean>,
) {
    setEditing(editingState, null)
    setCreating(creatingState, false)
    load.reload()
}

private fun selectCoupon(c: Coupon, editingState: MutableState<Coupon?>) {
    setEditing(editingState, c)
}

private fun getCode(state: MutableState<String>): String = state.value

private fun setCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getTitle(state: MutableState<String>): String = state.value

private fun setTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getKind(state: MutableState<String>): String = state.value

private fun setKind(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getValue(state: MutableState<String>): String = state.value

private fun setValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getMinimum(state: MutableState<String>): String = state.value

private fun setMinimum(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getMaximum(state: MutableState<String>): String = state.value

private fun setMaximum(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getStarts(state: MutableState<String>): String = state.value

private fun setStarts(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getEnds(state: MutableState<String>): String = state.value

private fun setEnds(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getLimit(state: MutableState<String>): String = state.value

private fun setLimit(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getActive(state: MutableState<Boolean>): Boolean = state.value

private fun setActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getError(state: MutableState<String>): String = state.value

private fun setError(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Checks run in a fixed order: code length, then duplicates, then amount, then dates. The first
 * failure sets errorState and returns before anything is saved. In the rebuilt coupon, unparsable
 * minimum, maximum or limit text becomes 0, and used is carried over from source, or 0 for a new
 * coupon.
 */
private fun submitCoupon(
    source: Coupon?,
    load: StoreLoad<Coupon>,
    codeState: MutableState<String>,
    valueState: MutableState<String>,
    errorState: MutableState<String>,
    kindState: MutableState<String>,
    startsState: MutableState<String>,
    endsState: MutableState<String>,
    titleState: MutableState<String>,
    minimumState: MutableState<String>,
    maximumState: MutableState<String>,
    limitState: MutableState<String>,
    activeState: MutableState<Boolean>,
    act: (suspend () -> Unit, String, () -> Unit) -> Unit,
    api: StoreAdminApi,
    documentState: MutableState<JSONObject>,
    editingState: MutableState<Coupon?>,
    creatingState: MutableState<Boolean>,
) {
    // Example: " ab c-1! " is trimmed to "ab c-1!", uppercased to "AB C-1!", then filtered to
    // "ABC-1". The length check applies to this filtered result, not to the raw input.
    val normalized = getCode(codeState).trim().uppercase().filter { it.isLetterOrDigit() || it == '-' || it == '_' }
    // Unparsable text becomes 0.0, which the amount check below then rejects.
    val v = getValue(valueState).toDoubleOrNull() ?: 0.0
    when {
        normalized.length < 3 -> {
            setError(errorState, "الرمز 3 أحرف أو أرقام على الأقل.")
            return
        }
        // The duplicate check runs only when creating (source is null) and ignores case, so
        // "abc-1" clashes with an existing "ABC-1".
        source == null -> { if (load.rows.any { it.code.equals(normalized, true) }) {
            setError(errorState, "الرمز مستخدم.")
            return
        } }
    }
    // && binds tighter than ||, so this rejects any kind with v <= 0, and rejects v > 100 only for
    // "percent". For example, 150 fails as a percent but passes as a fixed amount.
    if (v <= 0 || getKind(kindState) == "percent" && v > 100) {
        setError(errorState, if (getKind(kindState) == "percent") "النسبة بين 1 و100." else "أدخل مبلغ الخصم.")
        return
    }
    // The dates are compared as plain strings, so the order is only chronological when both use
    // the same fixed-width, zero-padded format. If either date is blank, the check is skipped.
    if (getStarts(startsState).isNotBlank() && getEnds(endsState).isNotBlank() && getEnds(endsState) < getStarts(startsState)) {
        setError(errorState, "تاريخ النهاية يسبق البداية.")
        return
    }
    // The coupon replaces any row with its original code (or the new code when creating).
        saveCoupons(act, api, documentState, load, editingState, creatingState, load.rows.filter { !it.code.equals(source?.code ?: normalized, true) } + Coupon(
            code = normalized,
            title = getTitle(titleState).trim(),
            kind = getKind(kindState),
            value = v,
            minimum = getMinimum(minimumState).toDoubleOrNull() ?: 0.0,
            maximumDiscount = getMaximum(maximumState).toDoubleOrNull() ?: 0.0,
            startsOn = getStarts(startsState),
            endsOn = getEnds(endsState),
            usageLimit = getLimit(limitState).toIntOrNull() ?: 0,
            active = getActive(activeState),
            used = source?.used ?: 0,
        ), "حُفظ الكوبون $normalized.")
}
