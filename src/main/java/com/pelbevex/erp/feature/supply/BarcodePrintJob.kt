package com.pelbevex.erp.feature.supply

/** بيانات مهمة طباعة الباركود: عدد النسخ والمواضع المتروكة والتواريخ ورقم الدفعة. */
data class BarcodePrintJob(
    val copies: Int = 1, val skip: Int = 0, val productionDate: String = "",
    val expiryDate: String = "", val batch: String = "",
)
