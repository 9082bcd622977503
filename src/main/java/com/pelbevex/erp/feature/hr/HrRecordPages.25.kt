/*
 * Decides how a tapped payroll line opens, and keeps the page's editor fields in Compose
 * MutableState holders that the caller owns. openPayrollLine sets the read-only flag and the
 * record being edited together, so both holders must come from the same page. Each helper reads or
 * writes the value of one holder and keeps no state of its own. A write notifies any composition
 * that reads that holder.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.HrPayrollRecord
import org.json.JSONObject

// Generated (AUTO-) lines open as a new draft copy, and only for managers.
private fun openPayrollLine(line: HrPayrollRecord, hr: HrContext, readingLine: MutableState<Boolean>, editing: MutableState<HrPayrollRecord?>) {
	// Read-only is the default. A non-manager who taps an AUTO- line leaves this flag true and the
	// edited record unchanged.
	readingLine.value = true
	if (line.payrollNo.startsWith("AUTO-")) {
		if (hr.canManage) {
			readingLine.value = false

			// copy keeps every other field and leaves the original line object untouched. Only
			// payrollNo is cleared and status is replaced with the draft string.
			editing.value = line.copy(payrollNo = "", status = "مسودة")
		}
	} else {
		// A line that is not generated is passed on as the same object, and the read-only flag
		// stays true.
		editing.value = line
	}
}

/**
 * Returns the raw text with no trimming or checks.
 */
private fun readPeriod(period: MutableState<String>): String = period.value
private fun writePeriod(period: MutableState<String>, value: String) {
	period.value = value
}

private fun readQuery(query: MutableState<String>): String = query.value
private fun writeQuery(query: MutableState<String>, value: String) {
	query.value = value
}

private fun readEditing(editing: MutableState<HrPayrollRecord?>): HrPayrollRecord? = editing.value
private fun writeEditing(editing: MutableState<HrPayrollRecord?>, record: HrPayrollRecord?) {
	editing.value = record
}

private fun readReadingLine(readingLine: MutableState<Boolean>): Boolean = readingLine.value
private fun writeReadingLine(readingLine: MutableState<Boolean>, value: Boolean) {
	readingLine.value = value
}

private fun readCreating(creating: MutableState<Boolean>): Boolean = creating.value
private fun writeCreating(creating: MutableState<Boolean>, value: Boolean) {
	creating.value = value
}

/**
 * A write replaces the whole map and never merges keys into the old one.
 */
private fun readAppFeed(appFeed: MutableState<Map<String, JSONObject>>): Map<String, JSONObject> = appFeed.value
private fun writeAppFeed(appFeed: MutableState<Map<String, JSONObject>>, value: Map<String, JSONObject>) {
	appFeed.value = value
}

private fun readEmployeeNo(employeeNo: MutableState<String>): String = employeeNo.value
private fun writeEmployeeNo(employeeNo: MutableState<String>, value: String) {
	employeeNo.value = value
}

private fun readLinePeriod(linePeriod: MutableState<String>): String = linePeriod.value
private fun writeLinePeriod(linePeriod: MutableState<String>, value: String) {
	linePeriod.value = value
}

/**
 * The amounts are held as strings, so any parsing happens outside these helpers.
 */
private fun readBasic(basic: MutableState<String>): String = basic.value
private fun writeBasic(basic: MutableState<String>, value: String) {
	basic.value = value
}

private fun readAllowances(allowances: MutableState<String>): String = allowances.value
private fun writeAllowances(allowances: MutableState<String>, value: String) {
	allowances.value = value
}

private fun readDeductions(deductions: MutableState<String>): String = deductions.value
private fun writeDeductions(deductions: MutableState<String>, value: String) {
	deductions.value = value
}

private fun readStatus(status: MutableState<String>): String = status.value
private fun writeStatus(status: MutableState<String>, value: String) {
	status.value = value
}

/**
 * A write replaces any earlier message rather than adding to it.
 */
private fun readError(error: MutableState<String>): String = error.value
private fun writeError(error: MutableState<String>, value: String) {
	error.value = value
}
