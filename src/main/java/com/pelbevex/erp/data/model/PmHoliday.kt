package com.pelbevex.erp.data.model

/** عطلة/إجازة. */
data class PmHoliday(val date: String, val name: String = "")
