// Left out of TemplatePaper.kt: repeated private colours and sample lists and a second sampleCell of the merged pieces; one copy of each stays. Kept verbatim, commented out.
/*
package com.pelbevex.erp.feature.templates

// ---- TemplatePaper.kt as merged from the first commit's pieces, lines 227-232, verbatim:
private val SampleItems = listOf(
    Triple("عبوة محكمة", 500, 0.40),
    Triple("أكياس مفردة", 1000, 0.25),
    Triple("عبوة ورقية كرافت", 500, 0.35),
    Triple("علبة معدنية", 500, 0.18),
)

// ---- TemplatePaper.kt as merged from the first commit's pieces, lines 872-879, verbatim:
private val SampleItems = listOf(
    Triple("كاميرا زابيوس ZPG", 2, 450000.0),
    Triple("بلك مواتير نيسان", 5, 782000.0),
    Triple("طرمبات غسيل نيسان Ap000", 3, 29500.0),
    Triple("سلايدر بلك نيسان", 3, 234000.0),
    Triple("طرمبة ماتور شفروليه", 6, 35100.0),
    Triple("شحن", 1, 3000.0),
)

// ---- TemplatePaper.kt as merged from the first commit's pieces, lines 938-970, verbatim:
fun sampleCell(column: String, i: Int, kind: DocKind): String {
    if (kind == DocKind.Statement) {
        // Even rows get "-" and odd rows get "+", used only by the fallback branch.
        val sign = if (i % 2 == 0) "-" else "+"
        // Branches are tried in order, so a column name holding several keywords takes the first
        // match.
        return when {
            column.contains("التاريخ") -> "0${7 + i}-11"
            column.contains("البيان") -> listOf("رصيد أول المدة", "فاتورة شراء INV-2041", "سند قبض CR-512", "فاتورة مبيعات S-0080")[i]
            column.contains("مدين") -> if (i % 2 == 0) "0.00" else "3,500.00"
            column.contains("دائن") -> if (i % 2 == 0) "8,500.00" else "0.00"
            column.contains("الرصيد") -> listOf("8,500.00 - (دائن)", "13,150.00 - (مدين)", "4,650.00 - (مدين)", "8,150.00 - (مدين)")[i]
            else -> "$sign 3,500"
        }
    }
    // Requires i below SampleItems.size, which is six.
    val (name, q, price) = SampleItems[i]
    val total = (q * price)
    // Tax is 14% of quantity times price, so row 0 gives 900000 and 126000, and the total column
    // shows 1026000.00.
    val tax = total * 0.14
    return when {
        column.contains("صنف") || column.contains("وصف") || column.contains("بيان") -> name
        column.contains("كمية") -> q.toString()
        column.contains("سعر") -> "%.2f".format(price)
        column.contains("خصم") -> "0.00%"
        column.contains("ض.ق.م") || column.contains("ضريبة") -> "%.2f".format(tax)
        // This column shows tax only on rows 0 and 3 and zero elsewhere.
        column.contains("( ض )") -> if (i % 3 == 0) "%.2f".format(tax) else "0.00"
        column.contains("إجمالي") || column.contains("مستحق") -> "%.2f".format(total + tax)
        else -> "0.00"
    }
}

*/
