package com.pelbevex.erp.feature.manufacturing

import com.pelbevex.erp.feature.records.RecordTab

/** One page of the factory screen. */
internal data class FactoryPage(val title: String, val tabs: List<RecordTab>)
