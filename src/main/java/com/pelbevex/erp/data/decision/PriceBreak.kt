package com.pelbevex.erp.data.decision

/** A price break: the unit price that applies from minQuantity upward. */
data class PriceBreak(val minQuantity: Double, val price: Double)
