/*
 * Builds the store message form in three sections: what the message says, what tapping it opens,
 * and who receives it. Every field reads and writes a MutableState that the caller owns, so the
 * caller keeps the draft and the error text. Choices are shown by label and turned back into keys
 * by a reverse lookup in the same label map.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.hr.HrChoice
import com.pelbevex.erp.feature.hr.HrError
import com.pelbevex.erp.feature.hr.HrTextField
import com.pelbevex.erp.feature.purchases.PurchaseDateField

@Composable
private fun ColumnScope.storeMessageSections(
    kindLabel: Map<String, String>,
    kindState: MutableState<String>,
    titleState: MutableState<String>,
    bodyState: MutableState<String>,
    imageState: MutableState<String>,
    actionLabel: Map<String, String>,
    actionState: MutableState<String>,
    targetState: MutableState<String>,
    audienceLabel: Map<String, String>,
    audienceState: MutableState<String>,
    cityState: MutableState<String>,
    expiresState: MutableState<String>,
    errorState: MutableState<String>
) {
    AccountingSection("الرسالة") {
        // Only the first three labels of kindLabel are offered, in the map's iteration order. The
        // lookup below throws if no entry carries the picked label. If two keys share a label, the
        // first one wins.
        HrChoice("النوع", kindLabel.values.take(3).toList(), kindLabel[kindState.value] ?: "إعلان") { label ->
            kindState.value = kindLabel.entries.first { it.value == label }.key
        }
        HrTextField("العنوان", titleState.value, { titleState.value = it })
        HrTextField("النص", bodyState.value, { bodyState.value = it }, singleLine = false)
        HrTextField("رابط صورة (اختياري)", imageState.value, { imageState.value = it })
    }
    AccountingSection("عند الضغط عليها") {
        HrChoice("تفتح", actionLabel.values.toList(), actionLabel[actionState.value] ?: "بدون") { label ->
            actionState.value = actionLabel.entries.first { it.value == label }.key
        }
        // A target field is shown only for these three actions. Any other action shows none, but
        // targetState keeps its earlier value.
        when (actionState.value) {
            "product" -> HrTextField("كود المنتج", targetState.value, { targetState.value = it })
            "url" -> HrTextField("الرابط https://", targetState.value, { targetState.value = it })
            "category" -> HrTextField("اسم القسم", targetState.value, { targetState.value = it })
        }
    }
    AccountingSection("لمن") {
        // Works the same way as the kind choice: three labels are offered, with a fallback when
        // the current key has no label.
        HrChoice("الجمهور", audienceLabel.values.take(3).toList(), audienceLabel[audienceState.value] ?: "الجميع") { label ->
            audienceState.value = audienceLabel.entries.first { it.value == label }.key
        }
        HrTextField("مدينة محددة (اختياري)", cityState.value, { cityState.value = it })
        PurchaseDateField("تنتهي في (اختياري)", expiresState.value, { expiresState.value = it })
        // errorState is only displayed here and is never set in this function.
        HrError(errorState.value)
    }
}
