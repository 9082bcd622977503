/*
 * Equity account movement row, for example opening 500, increase 120 and decrease 70 give closing
 * 550.
 */
package com.pelbevex.erp.feature.accounting

internal class EquityRow(val code: String, val name: String, val opening: Double, val increase: Double, val decrease: Double) {
    val closing: Double get() = opening + increase - decrease
}
