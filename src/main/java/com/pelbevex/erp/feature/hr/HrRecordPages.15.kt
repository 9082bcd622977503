/*
 * Shows biometric devices as a searchable list and edits one at a time in a window. The list is
 * rebuilt from the current snapshot, keyed by device number, and a blank status is shown as the
 * default label. Saving and both form sections are handled by saveDevice, deviceSection and
 * connectionSection, which read and write the field states passed to them.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AccountingWindow

// Biometric device list page with its add/edit device window. The editor keeps each field in its
// own state, seeded from the selected device, or from defaults when adding a new one.
@Composable
fun HrDevicesPage(hr: HrContext) {
    // Keyed on the snapshot, so the list is re-read only when a new snapshot replaces the old one.
    val r = remember(hr.snapshot) { hr.snapshot.hrBiometricDevices }
    HrRecordsPage(hr, r, { it.deviceNo }, { "${it.deviceNo} ${it.deviceName} ${it.branch} ${it.host}" },
        { it.status.takeIf(String::isNotBlank) ?: "غير متصل" }, "ابحث باسم الجهاز أو الفرع أو العنوان",
        "جهاز", "لا توجد أجهزة بصمة معرّفة بعد.", null, null, {}) { s, close ->
        val name = remember(s) { mutableStateOf(s?.deviceName ?: "") }; val branch = remember(s) { mutableStateOf(s?.branch ?: "") }
        // Port is held as text, so it defaults to 4370 when adding or when the device has no port.
        val host = remember(s) { mutableStateOf(s?.host ?: "") }; val port = remember(s) { mutableStateOf(s?.port?.toString() ?: "4370") }
        val protocol = remember(s) { mutableStateOf(s?.protocol?.takeIf(String::isNotBlank) ?: "ZKTeco") }; val status = remember(s) { mutableStateOf(s?.status?.takeIf(String::isNotBlank) ?: "غير متصل") }
        // Error is not keyed on s, so a shown message stays when the selection changes.
        val notes = remember(s) { mutableStateOf(s?.notes ?: "") }; val error = remember { mutableStateOf<String?>(null) }
        // An existing device keeps its number, and a new one gets the next code computed from the
        // current device list.
        val code = s?.deviceNo ?: hr.graph.nativeSyncRepository.nextHrBiometricDeviceCode(hr.snapshot.hrBiometricDevices)
        AccountingWindow(if (s == null) "جهاز بصمة" else "تعديل الجهاز", close, "حفظ الجهاز",
            onSave = { saveDevice(code, s, hr, close, port, name, error, branch, host, protocol, status, notes) }) {
            AccountingSection("الجهاز") { deviceSection(code, name, hr, branch, protocol, this) }
            // Also gets s, close and error, so the connection section can act on the selected
            // device and report failures.
            AccountingSection("الاتصال") { connectionSection(host, port, status, notes, s, hr, close, error, this) }
        }
    }
}
