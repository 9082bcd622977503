/*
 * Pairs a marketing page title with the record tabs it shows.
 */
package com.pelbevex.erp.feature.marketing

import com.pelbevex.erp.feature.records.RecordTab

data class MarketingPage(val title: String, val tabs: List<RecordTab>)
