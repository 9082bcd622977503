package com.pelbevex.erp.feature.medical

import com.pelbevex.erp.feature.records.RecordTab

/** A titled page of record tabs in the medical workspace. */
internal data class MedicalPage(val title: String, val tabs: List<RecordTab>)
