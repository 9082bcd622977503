/*
 * Builds a shareable report for a stock voucher and hands it to the report-sharing launcher. The
 * small helpers above it only read or set the value of a MutableState<Boolean>. shareVoucher
 * derives two visibility flags from the voucher lines, then uses them to build KPIs, table
 * columns, rows, a footer and chips into one PelbevexReport. Optional columns and optional row cells
 * are switched by the same flags so that every row stays as wide as the header.
 */
package com.pelbevex.erp.feature.supply

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.ReportAlign
import com.pelbevex.erp.core.report.ReportColumn
import com.pelbevex.erp.core.report.ReportKpi
import com.pelbevex.erp.core.report.ReportRow
import com.pelbevex.erp.core.report.ReportSection
import com.pelbevex.erp.core.report.ReportTone
import com.pelbevex.erp.core.report.RowStyle
import com.pelbevex.erp.core.report.launchShareReport
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.feature.purchases.pMoney

// Read/write accessors for the voucher view's boolean UI states.
private fun readMenuOpen(s: MutableState<Boolean>) = s.value
private fun writeMenuOpen(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readConverting(s: MutableState<Boolean>) = s.value
private fun writeConverting(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun writeReceiving(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * Unlike the other helpers, this reader is internal, so code elsewhere in the module can call it.
 */
internal fun readReceiving(s: MutableState<Boolean>) = s.value
private fun readBilling(s: MutableState<Boolean>) = s.value
private fun writeBilling(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readReversing(s: MutableState<Boolean>) = s.value
private fun writeReversing(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/** يبني تقرير السند المخزني ويطلق مشاركته. */
private fun shareVoucher(v: StockVoucher, context: android.content.Context) {
    // The sale column shows only when the voucher asks for it and at least one line has a positive
    // sale price, so all-zero prices hide it.
    val showSale = v.showSalePrice && v.lines.any { it.salePrice > 0 }
    // A location column appears as soon as any line has a non-blank lot, expiry or bin.
    val showLoc = v.lines.any { !it.lot.isNullOrBlank() || !it.expiry.isNullOrBlank() || !it.bin.isNullOrBlank() }
    val subtitle = listOf(
        v.reasonInfo.title,
        if (v.kind == "Transfer") "${v.warehouse} ← ${v.toWarehouse}" else v.warehouse,
    ).joinToString(" • ")

    // filterNotNull drops the sale KPI when it is hidden, which leaves two KPIs instead of three.
    val kpis = listOf(
        ReportKpi("عدد الأصناف", v.lines.size.toString()),
        ReportKpi("الإجمالي بالتكلفة", pMoney(v.total), ReportTone.Accent),
        if (showSale) ReportKpi("الإجمالي بسعر البيع", pMoney(v.saleTotal)) else null,
    ).filterNotNull()

    // The order here must match the cell order in each row below. The optional columns come last,
    // under the same flags.
    val cols = listOf(
        ReportColumn("الصنف", 2.6f),
        ReportColumn("الرمز", 1.1f),
        ReportColumn("الكمية", 0.9f, ReportAlign.Number),
        ReportColumn("الوحدة", 0.7f, ReportAlign.Center),
        ReportColumn("التكلفة", 1.0f, ReportAlign.Number),
        ReportColumn("الإجمالي", 1.1f, ReportAlign.Number),
        if (showSale) ReportColumn("سعر البيع", 1.0f, ReportAlign.Number) else null,
        if (showLoc) ReportColumn("التشغيلة / الانتهاء / الموقع", 1.6f) else null,
    ).filterNotNull()

    // listOfNotNull keeps each row at six cells plus any optional ones. The location cell joins
    // the non-blank values with " • ", or shows "—" when all are blank.
    val rows = v.lines.map { l ->
        ReportRow(listOfNotNull(
            l.productName,
            l.productCode,
            vNum(l.quantity),
            l.unit,
            pMoney(l.unitCost),
            pMoney(l.total),
            if (showSale) pMoney(l.salePrice) else null,
            if (showLoc) listOf(l.lot, l.expiry, l.bin).filter { it.isNotBlank() }
                .joinToString(" • ").ifBlank { "—" } else null,
        ))
    } + ReportRow(listOfNotNull("الإجمالي", "", "", "", "",
        pMoney(v.total), if (showSale) pMoney(v.saleTotal) else null, if (showLoc) "" else null),
        RowStyle.Total)

    // The footer stays empty unless createdBy is non-blank. The approver is added only when
    // present.
    val footer = listOfNotNull(v.createdBy?.ifBlank { null }?.let {
        "أعدّه: $it" + (if (v.approvedBy.isNullOrBlank()) "" else " • اعتمده: ${v.approvedBy}")
    })

    // Only the first ten characters of the date are shown. The status chip always appears. The
    // partner and reference chips appear only when non-blank.
    launchShareReport(context, PelbevexReport(
        title = "${v.title} ${v.voucherNo}",
        subtitle = subtitle,
        dateLabel = v.date.take(10),
        kpis = kpis,
        sections = listOf(ReportSection.Table("الأصناف", cols, rows)),
        footer = footer,
        modulePrefix = "STV",
        chips = listOfNotNull("الحالة: ${v.status}", v.partner?.ifBlank { null }?.let { "${partnerLabel(v.kind, v.reason)}: $it" }, v.externalRef?.ifBlank { null }?.let { "المرجع: $it" }),
    ))
}
