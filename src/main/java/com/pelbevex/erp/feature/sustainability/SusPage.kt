/*
 * Pairs a page title with the record tabs shown under it.
 */
package com.pelbevex.erp.feature.sustainability

import com.pelbevex.erp.feature.records.RecordTab

internal data class SusPage(val title: String, val tabs: List<RecordTab>)
