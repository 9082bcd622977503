/*
 * Handles answering and deleting customer questions on a store admin screen, and labels return
 * statuses. Small helpers read and write the Compose MutableState holders for the filter chip, the
 * opened question, the answer draft and the error text. Save and delete both go through a
 * caller-supplied act function, which receives a suspend API call, a success message and a
 * follow-up. The follow-up closes the opened question and reloads the data through StoreLoad.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelbevex.erp.feature.hr.HrDeleteButton
import com.pelbevex.erp.feature.hr.HrError
import com.pelbevex.erp.feature.hr.HrTextField
import org.json.JSONObject

private fun chipValue(chip: MutableState<String>): String {
    return chip.value
}

private fun setChip(chip: MutableState<String>, s: String) {
    chip.value = s
}

private fun openedValue(opened: MutableState<JSONObject?>): JSONObject? {
    return opened.value
}

private fun setOpened(opened: MutableState<JSONObject?>, q: JSONObject?) {
    opened.value = q
}

// Status label of a question: awaiting a reply while the answer is blank, answered otherwise.
private fun questionState(q: JSONObject): String {
    return if (str(q, "answer").isBlank()) "بانتظار الرد" else "مُجاب"
}

private fun openQuestion(q: JSONObject, opened: MutableState<JSONObject?>): Unit {
    setOpened(opened, q)
}

private fun answerValue(answer: MutableState<String>): String {
    return answer.value
}

private fun setAnswer(answer: MutableState<String>, s: String) {
    answer.value = s
}

private fun errorValue(error: MutableState<String>): String {
    return error.value
}

private fun setError(error: MutableState<String>, s: String) {
    error.value = s
}

/**
 * Validates before any network call is made. A blank or one-character answer sets the error text
 * and stops there. For example, " a " trims to "a", which has length 1 and is rejected. A valid
 * answer is sent untrimmed, keyed by the question's id.
 */
private fun onSaveAnswer(
    act: (suspend () -> Unit, String, () -> Unit) -> Unit,
    answer: MutableState<String>,
    error: MutableState<String>,
    api: StoreAdminApi,
    q: JSONObject,
    load: StoreLoad,
    opened: MutableState<JSONObject?>
) {
    if (answerValue(answer).trim().length < 2) {
        setError(error, "اكتب الرد.")
    } else {
        act(
            { api.updateQuestion(str(q, "id"), mapOf("answer" to answerValue(answer))) }, "حُفظ الرد ونُشر في صفحة المنتج.",
            { afterSave(load, opened) })
    }
}

/**
 * Clears the opened question so its detail view closes, then asks StoreLoad to reload the list.
 */
private fun afterSave(load: StoreLoad, opened: MutableState<JSONObject?>): Unit {
    setOpened(opened, null)
    load.reload()
}

@Composable
private fun ColumnScope.answerSection(
    answer: MutableState<String>,
    canManage: Boolean,
    act: (suspend () -> Unit, String, () -> Unit) -> Unit,
    api: StoreAdminApi,
    q: JSONObject,
    load: StoreLoad,
    error: MutableState<String>,
    opened: MutableState<JSONObject?>
) {
    HrTextField(
        "الرد (يظهر للجميع في صفحة المنتج)",
        answerValue(answer),
        { setAnswer(answer, it) },
        singleLine = false,
        enabled = canManage
    )
    HrError(errorValue(error))
    // The delete button appears only when canManage is true, and without it the answer field above
    // is also disabled.
    if (canManage) {
        // The remembered delete lambda is rebuilt only when act, api, q or load changes.
        val onDelete = remember(act, api, q, load) {
            { confirmDelete(act, api, q, load, opened) }
        }
        HrDeleteButton(onDelete)
    }
}

private fun confirmDelete(
    act: (suspend () -> Unit, String, () -> Unit) -> Unit,
    api: StoreAdminApi,
    q: JSONObject,
    load: StoreLoad,
    opened: MutableState<JSONObject?>
) {
    // Hands the delete call, its success message and afterDelete straight to act.
    act({ api.deleteQuestion(str(q, "id")) }, "حُذف السؤال.", { afterDelete(load, opened) })
}

private fun afterDelete(load: StoreLoad, opened: MutableState<JSONObject?>): Unit {
    setOpened(opened, null)
    load.reload()
}

/**
 * Any status other than the three listed, including an empty string, gets the under-review label.
 */
private fun returnStatusLabel(s: String): String {
    return when (s) {
        "refunded" -> "تم رد المبلغ"
        "rejected" -> "مرفوض"
        "approved" -> "مقبول — بانتظار الصنف"
        else -> "قيد المراجعة"
    }
}
