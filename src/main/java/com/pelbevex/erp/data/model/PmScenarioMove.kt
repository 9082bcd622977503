/*
 * Pairs a scheduled row with separate start and finish shift amounts.
 */
package com.pelbevex.erp.data.model

data class PmScenarioMove(val row: PmScheduled, val startShift: Int, val finishShift: Int)
