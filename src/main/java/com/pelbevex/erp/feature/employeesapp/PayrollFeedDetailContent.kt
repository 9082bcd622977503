/*
 * Renders one payroll record as a header row and a one-line breakdown inside a column. Amounts
 * come from the record JSON, while the counts shown beside them (minutes, days) come from the
 * separate attendance JSON, so both must describe the same employee and period. Nothing is stored,
 * and every value is re-read on recomposition.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.purchaseMuted
import org.json.JSONObject

/** محتوى صف المشرف: الاسم وإجمالي الخصومات ثم تفصيلها */
@Composable
internal fun ColumnScope.PayrollFeedDetailContent(
    record: JSONObject,
    attendance: JSONObject
) {
    // Weight 1f lets the name take the remaining width, so the total stays at the end of the row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A blank name falls back to the employee number; if both are blank, the text is empty.
        Text(
            record.optString("name").ifBlank { record.optString("employeeNo") },
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The colour is Bad only when the total is above zero; zero, a negative total or a missing
        // key (optDouble gives NaN, which fails > 0) stay muted.
        Text(
            "− " + money(record.optDouble("deductions")),
            color = if (record.optDouble("deductions") > 0) Bad else purchaseMuted,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    // كل بند موجب فقط يظهر في التفصيل.
    val lines = listOfNotNull(
        record.optDouble("lateDeduction").takeIf { it > 0 }
            ?.let { "تأخير ${hm(attendance.optInt("lateMinutes") + attendance.optInt("earlyMinutes"))}: ${money(it)}" },
        record.optDouble("absenceDeduction").takeIf { it > 0 }
            ?.let { "غياب ${attendance.optInt("absent")} يوم: ${money(it)}" },
        record.optDouble("unpaidDeduction").takeIf { it > 0 }
            ?.let { "بدون راتب ${attendance.optInt("unpaidDays")}: ${money(it)}" },
        record.optDouble("violationDeduction").takeIf { it > 0 }
            ?.let { "مخالفات: ${money(it)}" },
        record.optDouble("loanInstalments").takeIf { it > 0 }
            ?.let { "أقساط سلف: ${money(it)}" },
        record.optDouble("sickDeduction").takeIf { it > 0 }
            ?.let { "مرضية (حسب النظام): ${money(it)}" },
        record.optDouble("gosiDeduction").takeIf { it > 0 }
            ?.let { "التأمينات: ${money(it)}" },
        record.optDouble("overtimePay").takeIf { it > 0 }
            ?.let { "إضافي ${hm(attendance.optInt("overtime"))}: +${money(it)}" },
        record.optDouble("expensesPay").takeIf { it > 0 }
            ?.let { "مصروفات: +${money(it)}" },
        record.optDouble("transportPay").takeIf { it > 0 }
            ?.let { "أجور النقل: +${money(it)}" }
    )
    // Only positive items are joined with bullets, so late 12.5 and loan 300 give two entries, and
    // an empty list shows the placeholder. The late entry's duration adds lateMinutes and
    // earlyMinutes (30 + 15 passes 45 to hm). Additions such as overtime share this line, marked
    // with +.
    Text(
        lines.joinToString(" • ").ifBlank { "لا خصومات." },
        color = purchaseMuted, fontSize = 12.sp
    )
}
