/*
 * Designs table columns, each with a header title and a fixed width.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class DesignColumn(
    val title: String,
    val width: Dp,
    val numeric: Boolean = false,
) {
    Name("الاسم", 170.dp),
    Kind("النوع", 130.dp),
    Size("المقاس (مم)", 110.dp),
    /**
     * Only these three columns set numeric; the rest keep the false default.
     */
    Quantity("الكمية", 80.dp, numeric = true),
    Unit("سعر القطعة", 90.dp, numeric = true),
    Total("الإجمالي", 100.dp, numeric = true),
    Updated("آخر تعديل", 110.dp),
}
