package com.pelbevex.erp.feature.supply

/** A detected barcode value with how many frames it has been seen in. */
data class Checked(val text: String, val frames: Int)
