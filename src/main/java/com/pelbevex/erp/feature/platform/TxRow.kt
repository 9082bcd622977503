/*
 * Holds one transaction row: time, type, reference, amount and status.
 */
package com.pelbevex.erp.feature.platform

data class TxRow(val whenAt: String, val type: String, val ref: String, val value: Double, val status: String)
