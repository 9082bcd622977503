/*
 * Shows a month's payroll and lets users edit single payroll lines. It merges saved payroll lines
 * for the chosen period with estimated lines built from the HR snapshot and a per-employee feed
 * fetched from the API, filters them by a search query and lists them under running totals.
 * Tapping an estimated line confirms it through the graph. Tapping a saved line opens an entry
 * sheet in read mode. The sheet's save and delete actions rewrite the snapshot's payroll list
 * through hr.save, matching lines by payroll number.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.data.model.HrPayrollRecord
import com.pelbevex.erp.feature.accounting.LocalRecordView
import com.pelbevex.erp.feature.accounting.RecordView
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

import org.json.JSONArray
import org.json.JSONObject

// Payroll page: loads the payroll feed for a month, builds the payroll lines and
// shows them with totals, a search field and an editor for a single line.
@Composable
fun HrPayrollPage(hr: HrContext) {
    // Every derived value below is remembered with s as a key, so a new snapshot recomputes the
    // active employees and the payroll lines.
    val s = hr.snapshot
    // فترة الرواتب بصيغة الشهر (YYYY-MM).
    var period by remember { mutableStateOf(java.time.YearMonth.now().toString()) }
    var query by remember { mutableStateOf("") }
    // السطر المفتوح في صفحة التفاصيل/التعديل.
    var editing by remember { mutableStateOf<HrPayrollRecord?>(null) }
    // true = العرض (تفاصيل فقط)، false = التعديل.
    var readingLine by remember { mutableStateOf(true) }
    var creating by remember { mutableStateOf(false) }
    // Only active employees get estimated lines; inactive ones appear only if they already have a
    // saved line.
    val active = remember(s) { s.employees.filter { it.isActiveEmployee() } }
    // إضافات واستقطاعات كل موظف للشهر من employees-app/payroll-feed، مفهرسة برقم الموظف.
    // عند الفشل تبقى الخريطة فارغة.
    var appFeed by remember { mutableStateOf<Map<String, JSONObject>>(emptyMap()) }
    // Keyed on period, so choosing another month cancels the running fetch and starts a new one;
    // any failure resets the feed to empty rather than keeping the old month's values.
    LaunchedEffect(period) {
        appFeed = runCatching {
            val r = hr.graph.apiClient.get("/api/v1/employees-app/payroll-feed?month=$period")
            // A response without "rows" becomes an empty map; if two rows share an employee
            // number, associateBy keeps the later one.
            val rows = r.body.optJSONArray("rows") ?: JSONArray()
            (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }.associateBy { it.optString("employeeNo") }
        }.getOrElse { emptyMap() }
    }
    // أسطر الفترة = الرواتب المسجلة لهذه الفترة + سطر تقديري (معرف AUTO-) لكل موظف نشط
    // ليس له راتب مسجل فيها: الأساسي + المكافآت المعتمدة للفترة − أقساط السلف القائمة،
    // مضافاً إليها إضافات واستقطاعات الـfeed.
    val lines = remember(s, period, appFeed) {
        // Any saved line for the period counts, whatever its status, so that employee gets no
        // estimated line.
        val approvedNos = s.hrPayroll.filter { it.period == period }.map { it.employeeNo }.toSet()
        // A reward counts if its status contains the Arabic approved marker or equals "approved"
        // ignoring case.
        val rewards = s.hrRewards.filter { it.status.contains("معتمد") || it.status.equals("approved", true) }
            .filter { it.period == period }
        // Loans are not filtered by period: every loan with a positive remaining balance that is
        // not marked settled or suspended deducts an installment.
        val loans = s.hrLoans.filter { it.remaining > 0 && !it.status.contains("مسدد") && !it.status.contains("موقوف") }
        s.hrPayroll.filter { it.period == period } + active.filter { it.employeeNo !in approvedNos }.map { e ->
            val addsL = rewards.filter { it.employeeNo == e.employeeNo }.sumOf { it.amount }
            // The installment is capped at what remains, e.g. installment 500 with 300 remaining
            // deducts 300.
            val dedsL = loans.filter { it.employeeNo == e.employeeNo }.sumOf { minOf(it.installment, it.remaining) }
            val r = appFeed[e.employeeNo]
            // Feed amounts are added only when the feed has a row for this employee.
            val adds = addsL + (r?.optDouble("additions") ?: 0.0)
            val deds = dedsL + (r?.optDouble("deductions") ?: 0.0)
            // Worked example: basic 3000, approved rewards 200, loan deduction 300, feed additions
            // 100 and deductions 50 give allowances 300, deductions 350, net 2950, and the
            // attendance status label because a feed amount is positive.
            HrPayrollRecord(
                "AUTO-${e.employeeNo}-$period", e.employeeNo, e.fullName, period,
                e.basicSalary,
                adds,
                deds,
                e.basicSalary + adds - deds,
                if (r != null && (r.optDouble("deductions") > 0 || r.optDouble("additions") > 0)) "تقديري — مع الحضور" else "تقديري"
            )
        }
    }
    // A blank or whitespace-only query shows every line; otherwise the match is case-insensitive
    // against the employee number and name joined by a space.
    val shown = remember(lines, query) {
        val q = query.trim()
        lines.filter { q.isBlank() || "${it.employeeNo} ${it.employeeName}".contains(q, true) }
    }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            HrMonthField("فترة الرواتب", period) { period = it }
            // The create callback is passed only when hr.canManage; other users get null instead.
            HrListHeader(query, { query = it }, "ابحث بالموظف", emptyList(), "", {},
                if (hr.canManage) ({ creating = true }) else null, "سطر راتب")
        }
        HrList(shown, { it.payrollNo }, "لا يوجد موظفون نشطون لهذه الفترة.",
            {
                // Totals are summed over the filtered list, so they change with the search query.
                item("totals") {
                    PurchaseCard {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                            HrFigure("الأساسي", pMoney(shown.sumOf { it.basicSalary }), Modifier.weight(1f))
                            HrFigure("البدلات والمكافآت", pMoney(shown.sumOf { it.allowances }), Modifier.weight(1f))
                            HrFigure("الاستقطاعات", pMoney(shown.sumOf { it.deductions }), Modifier.weight(1f))
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("صافي الرواتب", color = purchaseMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            Text(pMoney(shown.sumOf { it.netSalary }), color = purchaseInk, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                        }
                        // Estimated lines are recognised only by the AUTO- prefix of their number.
                        val estoCount = shown.count { it.payrollNo.startsWith("AUTO-") }
                        if (estoCount > 0) Text("$estoCount سطر تقديري (من الراتب الأساسي والمكافآت المعتمدة وقسط السلفة) — اضغطه لاعتماده كسطر راتب.", color = purchaseMuted, fontSize = 11.5.sp)
                    }
                }
            }) { x ->
            HrRow(x.employeeName.ifBlank { x.employeeNo }, "أساسي ${pMoney(x.basicSalary)} • بدلات ${pMoney(x.allowances)} • استقطاع ${pMoney(x.deductions)}",
                if (x.payrollNo.startsWith("AUTO-")) x.employeeNo else "${x.payrollNo} • ${x.employeeNo}", pMoney(x.netSalary), x.status,
                tapHint = x.employeeName) {
                // Estimated lines never open the sheet; the tap sends the computed allowances and
                // deductions for that one employee straight to confirmPayrollPeriod.
                if (x.payrollNo.startsWith("AUTO-")) {
                    // السطر التقديري يُعتمد لفترته بمبالغه المحسوبة.
                    hr.graph.confirmPayrollPeriod(
                        x.period,
                        entered = mapOf(x.employeeNo to HrGraph.EnteredPayrollLine(allowances = x.allowances, deductions = x.deductions)),
                        source = "تقديري",
                        by = hr.actor,
                        note = "اعتماد مسودة راتب مشتقة"
                    )
                } else { editing = x; readingLine = true }
            }
        }
    }

    if (creating || editing != null) {
        val source = editing
        // Each field is remembered with source as its key, so opening a different line resets the
        // form; a new line starts with no employee, the page's period, an empty basic salary, zero
        // amounts and draft status.
        var employeeNo by remember(source) { mutableStateOf(source?.employeeNo ?: "") }
        var linePeriod by remember(source) { mutableStateOf(source?.period ?: period) }
        var basic by remember(source) { mutableStateOf(source?.let { hrNum(it.basicSalary) } ?: "") }
        var allowances by remember(source) { mutableStateOf(source?.let { hrNum(it.allowances) } ?: "0") }
        var deductions by remember(source) { mutableStateOf(source?.let { hrNum(it.deductions) } ?: "0") }
        var status by remember(source) { mutableStateOf(source?.status ?: "مسودة") }
        var error by remember { mutableStateOf<String?>(null) }
        // readingLine is reset too, so the next saved line again opens in read mode.
        val close = { creating = false; editing = null; readingLine = true }

        // الصافي المعروض = أساسي + بدلات − استقطاعات من القيم المكتوبة (غير الرقمية = 0).
        val previewNet = (basic.toDoubleOrNull() ?: 0.0) + (allowances.toDoubleOrNull() ?: 0.0) - (deductions.toDoubleOrNull() ?: 0.0)

        // سطر محفوظ يُفتح للعرض أولاً؛ زر التعديل متاح لمن يملك صلاحية الإدارة فقط.
        val lineView = if (!creating && !source?.payrollNo.isNullOrBlank() && readingLine) RecordView(if (hr.canManage) ({ readingLine = false }) else null) else null
        // lineView is null for a new line or once editing starts; a non-null value supplies the
        // read view to the sheet's content.
        CompositionLocalProvider(LocalRecordView provides lineView) {
        HrEntrySheet(
            title = if (source == null) "سطر راتب جديد" else "تفاصيل راتب ${source.employeeName}",
            typeLabel = "تصنيف الراتب", typeChip = "Payroll Line",
            onClose = close,
            onSave = {
                error = null
                val basicValue = basic.toDoubleOrNull()
                val allowancesValue = allowances.toDoubleOrNull()
                val deductionsValue = deductions.toDoubleOrNull()
                error = when {
                    // Checks run in order and only the first failing message is shown.
                    employeeNo.isBlank() -> "اختر الموظف"
                    employeeNo !in s.employees.map { it.employeeNo } -> "الموظف غير مسجل"
                    basicValue == null || basicValue <= 0 -> "الراتب الأساسي غير صالح"
                    allowancesValue == null || allowancesValue < 0 -> "البدلات غير صالحة"
                    deductionsValue == null || deductionsValue < 0 -> "الاستقطاعات غير صالحة"
                    // The line's own number is excluded, so re-saving an edited line does not
                    // clash with itself; a second line for the same employee and period is
                    // rejected.
                    s.hrPayroll.any { it.period == linePeriod && it.employeeNo == employeeNo && it.payrollNo != source?.payrollNo } -> "يوجد راتب لهذا الموظف خلال هذه الفترة"
                    else -> null
                }
                if (error == null) {
                    // An edited line keeps its number. A new one is built from "PAY-", the period
                    // with its dash removed and "-", passed to hrNextSeq with all existing payroll
                    // numbers.
                    val lineNo = source?.payrollNo ?: "PAY-${linePeriod.replace("-", "")}-".hrNextSeq(s.hrPayroll.map { it.payrollNo })
                    // first cannot fail here because the registration check already ran; the
                    // stored net is previewNet from the same typed values.
                    val line = HrPayrollRecord(lineNo, employeeNo, s.employees.first { it.employeeNo == employeeNo }.fullName, linePeriod, basicValue ?: 0.0, allowancesValue ?: 0.0, deductionsValue ?: 0.0, previewNet, status.ifBlank { "مسودة" })
                    hr.save {
                        // Upsert by payroll number: the matching line is replaced in place,
                        // otherwise the new line is appended.
                        val p = hrPayroll.toMutableList(); val i = p.indexOfFirst { it.payrollNo == lineNo }
                        if (i >= 0) p[i] = line else p.add(line)
                        copy(hrPayroll = p.toList())
                    }
                    close()
                }
            },
            onDelete = if (source == null) null else {{
                error = null
                // Deletion removes every line carrying this payroll number from the snapshot.
                hr.save { copy(hrPayroll = hrPayroll.filterNot { it.payrollNo == source.payrollNo }) }
                close()
            } },
            canManage = hr.canManage) {
            // The employee is fixed for saved lines; picking one for a new line overwrites the
            // basic salary with that employee's stored salary.
            HrEmployeePicker(
                employees = s.employees,
                selectedNo = employeeNo,
                enabled = source == null,
                label = if (employeeNo.isBlank()) "اختر الموظف"
                    else s.employees.firstOrNull { it.employeeNo == employeeNo }?.fullName ?: employeeNo,
                onSelect = { e -> employeeNo = e.employeeNo; basic = hrNum(e.basicSalary) })
            // For a saved line the period change is ignored, so a line cannot move to another
            // month.
            HrMonthField("فترة الراتب", linePeriod) { if (source == null) linePeriod = it }
            OutlinedTextField(value = basic, onValueChange = { basic = it }, label = { Text("الراتب الأساسي") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = allowances, onValueChange = { allowances = it }, label = { Text("البدلات والمكافآت") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = deductions, onValueChange = { deductions = it }, label = { Text("الاستقطاعات") }, modifier = Modifier.fillMaxWidth())
            // The preview updates as each field is typed, using the same formula that is saved.
            Text("الصافي = أساسي + بدلات − خصومات: ${pMoney(previewNet)} • حالة السطر: $status", color = purchaseMuted, fontSize = 12.5.sp)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.5.sp) }
        }
        }
    }

}
