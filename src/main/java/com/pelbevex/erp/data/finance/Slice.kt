package com.pelbevex.erp.data.finance

/** مقطع دائري: اسم + قيمة. */
data class Slice(val name: String, val value: Double)
