/*
 * Produces sample cell text for document templates by picking a row from fixed four-entry lists by
 * index modulo four and matching keywords in the column name. Statement documents take their own
 * branch of debit, credit and balance values; every other kind gets item-line values derived from
 * quantity and unit price.
 */
package com.pelbevex.erp.feature.templates

/** Sample item lines (name, quantity, unit price), cycled through by row index. */
private val SampleItems = listOf(
    Triple("عبوة محكمة", 500, 0.40),
    Triple("أكياس مفردة", 1000, 0.25),
    Triple("عبوة ورقية كرافت", 500, 0.35),
    Triple("علبة معدنية", 500, 0.18),
)

/**
 * Generates a sample value for a column, row index [i], and document [kind],
 * chosen by matching keywords in the column name.
 */
fun sampleCell(column: String, i: Int, kind: DocKind): String {
    // Row index wraps, so i = 5 uses the second item (1000 × 0.25).
    val (item, qty, price) = SampleItems[i % SampleItems.size]
    // Int times Double gives a Double; for that row, 250.0.
    val lineTotal = qty * price

    // Account-statement document: a party's transaction log with a running balance.
    val deb = listOf(1200.0, 0.0, 850.0, 0.0)[i % 4]
    val cred = listOf(0.0, 1000.0, 0.0, 500.0)[i % 4]
    // Balances follow the debits and credits: 1200, 1200−1000=200, 200+850=1050, 1050−500=550.
    val bal = listOf(1200.0, 200.0, 1050.0, 550.0)[i % 4]
    if (kind == DocKind.Statement) return when {
        column.contains("تاريخ") -> "2026-11-0${i + 2}"
        column.contains("مستند") || column.contains("مرجع") -> listOf("INV-1021","RCV-0310","INV-1034","RCV-0322")[i % 4]
        column.contains("بيان") -> listOf("فاتورة مبيعات","سند قبض","فاتورة مبيعات","سند قبض")[i % 4]
        // Zero amounts show as a dash rather than 0.00.
        column.contains("مدين") -> if (deb != 0.0) money(deb) else "—"
        column.contains("دائن") -> if (cred != 0.0) money(cred) else "—"
        column.contains("رصيد") -> money(bal)
        column.contains("عملة") -> "ر.س"
        else -> "—"
    }

    // The first matching keyword wins, so a column name holding several keywords gets the earlier
    // branch; reordering changes output.
    return when {
        // detailed line columns — item-level sample rows
        column.contains("صنف") -> item
        column.contains("وصف") -> listOf("عبوة محكمة", "أكياس مفردة", "عبوة ورقية", "علبة معدنية")[i % 4]
        column.contains("كود") -> "ITM-00${12 + i}"
        column.contains("وحدة") -> listOf("حبة", "علبة", "كيس", "علبة")[i % 4]
        column.contains("كمية") -> "$qty"
        // Unit price with 15% added, e.g. 0.40 → 0.46.
        column.contains("شامل") -> money(price * 1.15)
        // 15% of the line total, e.g. 250.0 → 37.50.
        column.contains("ضريبة") -> money(lineTotal * 0.15)
        column.contains("خصم") -> "0.00"
        column.contains("سعر") || column.contains("تكلفة") -> money(price)
        column.contains("إجمالي") -> money(lineTotal)
        column.contains("سبب") -> listOf("تالف", "خطأ في الطلب", "منتهي", "زائد")[i % 4]
        column.contains("حالة") -> listOf("سليم", "سليم", "تالف جزئياً", "سليم")[i % 4]
        column.contains("دفعة") -> "B-24${i}"
        column.contains("انتهاء") -> "2027-0${i + 3}-01"
        column.contains("تسليم") || column.contains("توريد") -> "7 أيام"
        column.contains("ملاحظة") -> "—"
        else -> "—"
    }
}

/**
 * Runs block once with this Pen as receiver.
 */
private fun Pen.draw(block: Pen.() -> Unit) {
    block()
}
