/*
 * Per-center totals row where net is revenue minus expense and other is left out.
 */
package com.pelbevex.erp.feature.accounting

private class CenterRow(val name: String, val revenue: Double, val expense: Double, val other: Double, val entries: Int, val top: List<Pair<String, Double>>) {
    val net: Double get() = revenue - expense
}
