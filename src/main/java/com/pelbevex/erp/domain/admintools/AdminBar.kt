package com.pelbevex.erp.domain.admintools

/** شريط في تمثيل بياني: تسميته وقيمته وتعليقه. */
data class AdminBar(val label: String, val value: Double, val caption: String)
