/*
 * Configures the print-orders record module for the shared record framework, which calls these
 * overrides. It supplies a status filter, newest-first sorting, live recalculation of Total while
 * fields are edited, save checks, summary tiles and a card for each record. The PrintOrders status
 * list drives both the filter and the card labels.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.runtime.Composable
import com.pelbevex.erp.data.model.PrintOrders
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.records.DefaultRecordCard
import com.pelbevex.erp.feature.records.MetricTiles
import com.pelbevex.erp.feature.records.RecordActions
import com.pelbevex.erp.feature.records.RecordModule
import com.pelbevex.erp.feature.records.RecordPalette
import com.pelbevex.erp.feature.records.num
import java.util.Locale

object PrintOrdersModule : RecordModule(
    accentColor = { printAccent },
    emptyHint = "لا توجد طلبات طباعة بعد. أنشئ طلبًا من هنا أو من «تسعير» أي تصميم.",
) {
    // The table argument is ignored, so every table shown through this module filters on the same
    // Status list.
    override fun filterOptions(table: String) = "Status" to PrintOrders.statuses
    // CreatedAt is compared as text, so newest-first order holds only while the stored timestamps
    // sort correctly as strings.
    override fun sort(table: String, rows: List<SyncedRecord>) = rows.sortedByDescending { it["CreatedAt"] }

    override fun onChange(table: String, name: String, value: String, values: MutableMap<String, String>) {
        // Edits to any other field leave Total untouched.
        if (name !in setOf("Quantity", "Setup", "UnitPrice")) return
        // Blank or non-numeric inputs count as 0.0, so a half-typed value still produces a total.
        val qty = values["Quantity"]?.toDoubleOrNull() ?: 0.0
        val unit = values["UnitPrice"]?.toDoubleOrNull() ?: 0.0
        val setup = values["Setup"]?.toDoubleOrNull() ?: 0.0
        values["Total"] = "%.2f".format(Locale.US, PrintOrders.total(qty, unit, setup))
    }

    // The first failing check wins, and null allows the save. A quantity such as abc parses to 0.0
    // and is rejected.
    override fun validate(record: SyncedRecord, data: RecordData): String? = when {
        record["Name"].isBlank() -> "اكتب اسم العمل."
        (record["Quantity"].toDoubleOrNull() ?: 0.0) <= 0.0 -> "الكمية أكبر من صفر."
        else -> null
    }

    @Composable
    override fun Metrics(table: String, data: RecordData) {
        val rows = data.rows(table)
        // Blank or unknown statuses also count as open.
        val open = rows.filter { it["Status"] !in setOf("received", "cancelled") }
        val value = open.sumOf { it["Total"].toDoubleOrNull() ?: 0.0 }
        val ready = rows.count { it["Status"] == "ready" }
        MetricTiles(
            listOf(
                Triple("طلبات مفتوحة", open.size.toString(), printAccent),
                Triple("قيمة المفتوحة", num(value, 2), RecordPalette.blue),
                Triple("جاهزة للاستلام", ready.toString(), RecordPalette.green),
                Triple("كل الطلبات", rows.size.toString(), RecordPalette.slate),
            ),
        )
    }

    @Composable
    override fun Card(record: SyncedRecord, data: RecordData, actions: RecordActions) {
        // A blank or unknown status code falls back to the default label.
        val status = PrintOrders.statuses.firstOrNull { it.first == record["Status"] }?.second ?: "جديد"
        DefaultRecordCard(
            record = record,
            meta = listOf(
                record.code,
                record["Kind"],
                record["Size"],
                "${num(record["Quantity"].toDoubleOrNull() ?: 0.0)} قطعة",
                "${num(record["Total"].toDoubleOrNull() ?: 0.0, 2)} ر.س",
                record["Printer"],
                record["DueDate"].take(10),
            ),
            badge = status to statusColor(record["Status"]),
            actions = actions,
        )
    }
}
