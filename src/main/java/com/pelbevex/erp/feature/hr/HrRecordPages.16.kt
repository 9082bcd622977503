/*
 * Builds the Compose screens for HR biometric devices and HR branches. The device form keeps each
 * field in a MutableState that is shared by its two sections and by saveHrDevice. On save, the
 * function checks the name first and the port second, builds a device record, passes the upsert to
 * hr.run with a success message and then closes the form. The branches page gives its branch list
 * to HrRecordsPage, together with builders for the search text, the status label, the card and the
 * form.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.HrBiometricDevice
import com.pelbevex.erp.data.model.HrBranchRecord
import com.pelbevex.erp.feature.accounting.AmountField
import com.pelbevex.erp.feature.purchases.getPurchaseMuted

/** Validates the device form and saves it; the port must be a number from 1 to 65535. */
private fun saveHrDevice(
    code: String,
    source: HrBiometricDevice?,
    hr: HrContext,
    close: () -> Unit,
    port: MutableState<String>,
    name: MutableState<String>,
    error: MutableState<String>,
    branch: MutableState<String>,
    host: MutableState<String>,
    protocol: MutableState<String>,
    status: MutableState<String>,
    notes: MutableState<String>,
) {
    // toIntOrNull gives null for an empty or unparsable field. "70000" parses but then fails the
    // range check, so both cases end with the port message.
    val p = port.value.toIntOrNull()
    // The name is checked before the port, so a blank name with a bad port shows only the name
    // message.
    if (name.value.isBlank()) {
        error.value = "اسم الجهاز مطلوب."
    } else if (p != null && p in 1..65535) {
        // The fields are passed by position. lastSyncAt is carried over from the edited device, or
        // is empty for a new one. Status is not trimmed because it comes from a fixed choice list.
        val record = HrBiometricDevice(
            code,
            name.value.trim(),
            branch.value.trim(),
            host.value.trim(),
            p,
            protocol.value.trim(),
            status.value,
            source?.lastSyncAt ?: "",
            notes.value.trim(),
        )
        hr.run({ hr.repository.upsertBiometricDevice(record) }, "حُفظ الجهاز.")
        // The form closes right after the upsert is handed to hr.run. error is not cleared on this
        // path.
        close()
    } else {
        error.value = "المنفذ بين 1 و65535."
    }
}

/** Code, name, branch and type of the device. */
@Composable
private fun ColumnScope.HrDeviceIdentitySection(
    code: String,
    name: MutableState<String>,
    hr: HrContext,
    branch: MutableState<String>,
    protocol: MutableState<String>,
) {
    Text("رقم الجهاز: $code", color = getPurchaseMuted(), fontSize = 12.sp)
    HrTextField("اسم الجهاز", name.value, { name.value = it })
    // The suggestions are the Arabic names of the snapshot's HR branches, so the device stores a
    // branch name rather than a branchCode.
    HrSuggestField("الفرع", branch.value, hr.snapshot.hrBranches.map { it.arabicName }, { branch.value = it })
    HrChoice("النوع", listOf("ZKTeco", "Hikvision", "Suprema", "أخرى"), protocol.value, { protocol.value = it })
}

/** Connection, status and notes of the device, with delete for an existing one. */
@Composable
private fun ColumnScope.HrDeviceConnectionSection(
    host: MutableState<String>,
    port: MutableState<String>,
    status: MutableState<String>,
    notes: MutableState<String>,
    source: HrBiometricDevice?,
    hr: HrContext,
    close: () -> Unit,
    error: MutableState<String>,
) {
    HrTextField("عنوان IP", host.value, { host.value = it })
    // Only digits are kept in the port field.
    AmountField("المنفذ", port.value, { port.value = it.filter { c -> c.isDigit() } }, Modifier.fillMaxWidth())
    HrChoice("الحالة", listOf("متصل", "غير متصل", "معطل"), status.value, { status.value = it })
    HrTextField("ملاحظات", notes.value, { notes.value = it }, singleLine = false)
    HrError(error.value)
    // A new device (source is null), or a user without canManage, gets no delete button.
    if (source != null && hr.canManage) {
        HrDeleteButton({
            hr.run({ hr.repository.deleteBiometricDevice(source) }, "نُقل الجهاز إلى سلة المهملات.")
            close()
        })
    }
}

/** Lists the HR branches, searchable by code, names and city. */
@Composable
fun HrBranchesPage(hr: HrContext) {
    // Because remember is keyed on the snapshot, rows is refreshed only when the snapshot changes.
    // employees is read again on every recomposition.
    val rows = remember(hr.snapshot) { hr.snapshot.hrBranches }
    val employees = hr.snapshot.employees
    // Search matches against one string that joins the code, both names and the city. The status
    // label depends only on isActive.
    HrRecordsPage(
        hr = hr,
        items = rows,
        code = HrBranchRecord::branchCode,
        search = { "${it.branchCode} ${it.arabicName} ${it.englishName} ${it.city}" },
        status = { if (it.isActive) "نشط" else "موقوف" },
        searchHint = "ابحث باسم الفرع أو المدينة",
        title = "فرع",
        empty = "لا توجد فروع بعد.",
        card = { b, open -> HrBranchCard(employees, b, open) },
        form = { source, close -> HrBranchForm(hr, rows, source, close) },
    )
}
