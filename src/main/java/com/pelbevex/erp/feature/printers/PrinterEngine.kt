package com.pelbevex.erp.feature.printers

/** استخدامات الطابعة. */
val PrinterUses = listOf(
    "فواتير البيع",
    "ملصقات الباركود",
    "المطبخ",
    "التقارير والمستندات",
)

/** عروض الورق. */
val PrinterPapers = listOf(58 to "58 مم", 80 to "80 مم", 210 to "A4")
