package com.pelbevex.erp.feature.supply

/** مستند قابل للاستيراد. */
internal data class ImportableDoc(
    val number: String,            // الرقم الأصلي
    val date: String, val party: String,
    val isSale: Boolean, val total: Double,
    val lines: List<Triple<String, Double, Double>> // (كود/اسم صنف, كمية, سعر)
)
