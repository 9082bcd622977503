package com.pelbevex.erp.feature.platforms.trade

/** A labelled row of values with an optional [best] marker. */
internal data class Row3(val label: String, val values: List<String>, val best: Int?)
