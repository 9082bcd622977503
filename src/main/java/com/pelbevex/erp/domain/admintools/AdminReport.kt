/*
 * The result of one admin-tools calculation as AdminRunner builds it: a tone and headline, then the
 * figures, tables, bars, solver steps, notes and (for two products) the feasible-region plot that
 * the runner adds one by one.
 */
package com.pelbevex.erp.domain.admintools

/** section is the tool key the report belongs to; the lists are filled after construction. */
class AdminReport(
    val section: String,
    var tone: AdminTone = AdminTone.Info,
    var headline: String = "",
) {
    val figures = mutableListOf<Pair<String, String>>()
    val tables = mutableListOf<AdminTable>()
    var barsTitle: String = ""
    val bars = mutableListOf<AdminBar>()
    val steps = mutableListOf<String>()
    val notes = mutableListOf<String>()
    var plot: EnterprisePlanning.FeasiblePlot? = null
}
