package com.pelbevex.erp.data.decision

/** نتيجة مشكلة النقل. */
data class TransportResult(
    val status: LpStatus,
    val flow: List<List<Double>>,         // مورد × وجهة
    val cost: Double,
    val unmetDemand: List<Double>,        // نقص إن وُجد
    val unusedSupply: List<Double>,       // فائض إن وُجد
)
